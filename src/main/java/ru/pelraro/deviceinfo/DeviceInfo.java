/*
 * Captures a snapshot of the device and app when constructed: OS, model, vendor, locale, time
 * zone, screen class, device id and a SIM operator code. It reports the snapshot in two shapes:
 * getJson gives a JSON string and appendQueryParameters adds the values as URL query parameters.
 * Every field is final and set once in the constructor, so later changes to locale or time zone
 * are not seen. Subclasses reuse the getters and the protected putIfExist and appendIfExist
 * helpers to build their own key sets.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.command.R;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.MD5;

public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = -116906673341019693L;
    private static final Log LOG = Log.getLog(DeviceInfo.class);

    public static final String PLAY_SERVICE_PARAM_KEY = "playservices";
    public static final String SIM_OPERATOR_PARAM_KEY = "connectid";
    /**
     * Diagonal threshold in inches; a screen must be strictly larger to count as a tablet, so
     * exactly 6 is a smartphone.
     */
    private static final double MIN_TABLETS_INCHES = 6;
    private final String mOs;
    private final String mOsVersion;
    private final String mModel;
    private final String mCountry;
    private final String mVendor;
    private final String mAppVersion;
    private final String mType;
    private final String mLanguage;
    private final String mTimezone;
    private final String mDeviceName;
    private final String mId;
    private final String mPlayServicesVersion;
    private final String mSimOperator;

    public DeviceInfo(Context context) {

        mOs = "Android";
        mOsVersion = Build.VERSION.RELEASE;
        mVendor = Build.MANUFACTURER;
        // Package name and the app_version resource are joined with no separator between them.
        mAppVersion = context.getPackageName() + context.getResources().getString(R.string.app_version);
        mModel = Build.MODEL;
        // Example: 1080 by 1920 pixels at 480 dpi on both axes gives 2.25 and 4 inches, a diagonal
        // of about 4.59, so the type is Smartphone.
        mType = (calcDiagonalSizeInInches(context) > MIN_TABLETS_INCHES) ? "tablet" : "Smartphone";
        final Locale currentLocale = context.getResources().getConfiguration().locale;
        // Stored as language_country, for example en_US, the same format the static
        // getLanguage(Context) produces.
        mLanguage = currentLocale.getLanguage() + "_" + currentLocale.getCountry();
        mCountry = currentLocale.getCountry();
        mTimezone = getTimeZone();
        mDeviceName = getDeviceName();
        // The id comes from DeviceId, which reads the Android ID, IMEI, serial and Google account.
        mId = new DeviceId().getDeviceId(context);
        // The Play services value is a fixed number turned into text, not read from the device.
        mPlayServicesVersion = String.valueOf(6587000);
        final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The raw operator code is kept here; getSimOperator hands out only its hash.
        mSimOperator = telephonyManager.getSimOperator();
    }

    private static double calcDiagonalSizeInInches(Context c) {
        final DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();

        // widthPixels divided by xdpi is computed in floating point and gives the physical width
        // in inches; the diagonal then follows from Pythagoras.
        final double x = displayMetrics.widthPixels / displayMetrics.xdpi;
        final double y = displayMetrics.heightPixels / displayMetrics.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    public String getId() {
        return mId;
    }

    public static String getTimeZone() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = cal.getTime();
        // The Date is an instant, so the GMT calendar does not change it; SimpleDateFormat formats
        // with the default time zone, so the text shows the device's current zone offset.
        DateFormat date = new SimpleDateFormat("ZZZZ");
        return date.format(currentLocalTime);
    }

    public static final String getLanguage(Context context) {
        final Locale currentLocale = context.getResources().getConfiguration().locale;
        return currentLocale.getLanguage() + "_" + currentLocale.getCountry();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it, case-sensitively:
        // maker Acme with model Acme X1 gives Acme X1, and with model X1 also gives Acme X1.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public String getJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("os", mOs);
            result.put("os_version", mOsVersion);
            result.put("ver", mAppVersion );
            result.put("vendor", mVendor);
            result.put("model", mModel);
            result.put("device_type", mType);
            result.put("country", mCountry);
            result.put("language", mLanguage);
            result.put("timezone", mTimezone);
            result.put("device_name", mDeviceName);
            result.put("id", mId);
            // Unlike the keys above, these two are skipped when blank; getSimOperator yields null
            // for an empty operator code.
            putIfExist(result, PLAY_SERVICE_PARAM_KEY, getPlayServicesVersion());
            putIfExist(result, SIM_OPERATOR_PARAM_KEY, getSimOperator());
        } catch (JSONException je) {
            // A JSONException stops filling at the failing key, and the partial object is still
            // logged and returned.
            je.printStackTrace();
        }
        LOG.d(result.toString());
        return result.toString();
    }

    public String getOs() {
        return mOs;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public String getModel() {
        return mModel;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getVendor() {
        return mVendor;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getType() {
        return mType;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public String getPlayServicesVersion() {
        return mPlayServicesVersion;
    }

    public String getSimOperator() {
        // Returns the MD5 hex of the operator code, or null when the code is null or empty.
        return calcMD5(mSimOperator);
    }

    public static String calcMD5(final String value) {
        String md5 = null;
        if (!TextUtils.isEmpty(value)) {
            // TextUtils.isEmpty treats null and the empty string alike, so both return null
            // without hashing.
            md5 = calcMD5Internal(value);
        }
        return md5;
    }

    private static String calcMD5Internal(final String value) {
        String result = null;
        try {
            result = MD5.digest_hex(value);
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is not available the stack trace is printed and null is returned.
            e.printStackTrace();
        }
        return result;
    }

    public void appendQueryParameters(Uri.Builder urlBuilder) {
        appendIfExist(urlBuilder, PLAY_SERVICE_PARAM_KEY, getPlayServicesVersion());
        // The two optional parameters go first; appendIfExist returns the same builder, so the
        // fixed parameters chain onto it. The device id is not added here.
        appendIfExist(urlBuilder, SIM_OPERATOR_PARAM_KEY, getSimOperator())
            .appendQueryParameter("os", mOs)
            .appendQueryParameter("os_version", mOsVersion)
            .appendQueryParameter("ver", mAppVersion)
            .appendQueryParameter("vendor", mVendor)
            .appendQueryParameter("model", mModel)
            .appendQueryParameter("device_type", mType)
            .appendQueryParameter("country", mCountry)
            .appendQueryParameter("language", mLanguage)
            .appendQueryParameter("timezone", mTimezone)
            .appendQueryParameter("device_name", mDeviceName);
    }

    /**
     * Put parameter to result json if and only if value is not empty
     * @param deviceInfo json to put the parameter into
     * @param parameterKey key of parameter
     * @param parameterValue value of parameter
     */
    protected void putIfExist(final JSONObject deviceInfo, final String parameterKey, final String parameterValue) throws JSONException {
        if (!TextUtils.isEmpty(parameterValue)) {
            deviceInfo.put(parameterKey, parameterValue);
        }
    }

    protected Uri.Builder appendIfExist(Uri.Builder urlBuilder, final String paramKey, final String paramValue) {
        if(!TextUtils.isEmpty(paramValue)) {
            urlBuilder.appendQueryParameter(paramKey, paramValue);
        }
        return urlBuilder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets a subclass instance compare equal to a base instance holding the same
        // values.
        if (!(o instanceof DeviceInfo)) return false;

        DeviceInfo that = (DeviceInfo) o;

        // All thirteen fields take part, matching hashCode; the raw SIM operator code is compared,
        // not its hash.
        if (!mAppVersion.equals(that.mAppVersion)) return false;
        if (!mCountry.equals(that.mCountry)) return false;
        if (!mDeviceName.equals(that.mDeviceName)) return false;
        if (!mId.equals(that.mId)) return false;
        if (!mLanguage.equals(that.mLanguage)) return false;
        if (!mModel.equals(that.mModel)) return false;
        if (!mOs.equals(that.mOs)) return false;
        if (!mOsVersion.equals(that.mOsVersion)) return false;
        if (!mPlayServicesVersion.equals(that.mPlayServicesVersion)) return false;
        if (!mSimOperator.equals(that.mSimOperator)) return false;
        if (!mTimezone.equals(that.mTimezone)) return false;
        if (!mType.equals(that.mType)) return false;
        if (!mVendor.equals(that.mVendor)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same thirteen fields as equals with a multiplier of 31, so equal objects
        // hash alike.
        int result = mOs.hashCode();
        result = 31 * result + mOsVersion.hashCode();
        result = 31 * result + mModel.hashCode();
        result = 31 * result + mCountry.hashCode();
        result = 31 * result + mVendor.hashCode();
        result = 31 * result + mAppVersion.hashCode();
        result = 31 * result + mType.hashCode();
        result = 31 * result + mLanguage.hashCode();
        result = 31 * result + mTimezone.hashCode();
        result = 31 * result + mDeviceName.hashCode();
        result = 31 * result + mId.hashCode();
        result = 31 * result + mPlayServicesVersion.hashCode();
        result = 31 * result + mSimOperator.hashCode();
        return result;
    }
}
