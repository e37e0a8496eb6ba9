/*
 * Holds one user's registration details (names, birthday, sex, login, domain and password) plus
 * values filled in later: cookie, code, id and phone. The class is Serializable, so a whole
 * instance can travel between screens as an Intent extra; ConfirmationBaseFragment reads it back
 * with getSerializableExtra. The ATTR_ constants are string keys that no method of this class
 * reads. The e-mail address is never stored: getEmail builds it from the login and the
 * registration domain on each call.
 */
package ru.pelraro.registration.ui;

import java.io.Serializable;
import java.util.Calendar;

import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "AccountData", logLevel = Log.Level.V)
public class AccountData implements Serializable {

    /**
     * Public string keys, such as "name" with the nested "last" and "first", or "birthday" with
     * "day", "month" and "year".
     */
    public static final String ATTR_LANG = "lang";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_NAME_LAST = "last";
    public static final String ATTR_NAME_FIRST = "first";
    public static final String ATTR_CITY = "city";
    public static final String ATTR_BIRTHDAY = "birthday";
    public static final String ATTR_BIRTHDAY_DAY = "day";
    public static final String ATTR_BIRTHDAY_MONTH = "month";
    public static final String ATTR_BIRTHDAY_YEAR = "year";
    public static final String ATTR_SEX = "sex";
    public static final String ATTR_LOGIN = "login";
    public static final String ATTR_DOMAIN = "domain";
    public static final String ATTR_PASSWORD = "password";
    public static final String ATTR_DEVICE = "device";
    public static final String ATTR_BODY = "body";

    /**
     * Sex.getStringValue gives the text form, "male" or "female", rather than the constant's name.
     */
    public enum Sex {
        MAN("male"), WOMAN("female");

        private final String value;

        private Sex(String value) {
            this.value = value;
        }

        public String getStringValue() {
            return value;
        }
    }

    /**
     * Static, so it is not written out when an instance is serialized.
     */
    private static final Log LOG = Log.getLog(AccountData.class);

    private String mUserName;
    private String mSurName;
    private String code;
    private String mPhone;
    private String id;
    private String mAdditEmail;
    private Calendar mDate;
    private String mLogin;
    private Sex mSex;
    private String mRegistrationDomain;
    private String mPassword;
    private String cookie;

    /**
     * cookie, code, id, phone and the additional e-mail start as null; only their setters fill
     * them.
     */
    public AccountData(String userName, String surName, Calendar date, Sex sex, String login,
                       String registrationDomain, String password) {
        mUserName = userName;
        mSurName = surName;
        mDate = date;
        mSex = sex;
        mLogin = login;
        mRegistrationDomain = registrationDomain;
        mPassword = password;
    }

    /**
     * Overwrites the same seven fields the constructor sets and leaves cookie, code, id and phone
     * as they were.
     */
    public void setAccountData(String userName, String surName, Calendar date, Sex sex, String login,
                               String registrationDomain, String password) {
        mUserName = userName;
        mSurName = surName;
        mDate = date;
        mSex = sex;
        mLogin = login;
        mRegistrationDomain = registrationDomain;
        mPassword = password;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Joins login, "@" and domain with string concatenation, so a null part shows up as the text
     * "null" instead of throwing.
     */
    public String getEmail() {
        return mLogin + "@" + mRegistrationDomain;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public Calendar getDate() {
        return mDate;
    }

    public void setDate(Calendar date) {
        this.mDate = date;
    }

    public String getLogin() {
        return mLogin;
    }

    /**
     * The value is stored as the login, and getEmail puts it before the "@".
     */
    public void setLogin(String email) {
        this.mLogin = email;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getSurName() {
        return mSurName;
    }

    public void setSurName(String surName) {
        this.mSurName = surName;
    }

    public Sex getSex() {
        return mSex;
    }

    public void setSex(Sex sex) {
        this.mSex = sex;
    }

    public String getRegistrationDomain() {
        return mRegistrationDomain;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * No method of this class assigns this field.
     */
    public String getAdditEmail() {
        return mAdditEmail;
    }
}
