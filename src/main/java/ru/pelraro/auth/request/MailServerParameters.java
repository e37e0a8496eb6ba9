/*
 * Holds the mail server settings for one sign-in attempt. Setters fill it, and
 * MailServerParametersRequest reads it when building its POST body. The constructor sets only the
 * e-mail and password; every other field stays null, 0 or false until set. The login falls back to
 * the e-mail address, so a caller that never sets it still sends a usable login.
 */
package ru.pelraro.auth.request;

/**
 * Mail server settings the user gives for a domain the mail service does not know: incoming
 * (IMAP, POP3 or Exchange ActiveSync) and outgoing (SMTP) servers, and the captcha when asked.
 */
public class MailServerParameters {

    /**
     * MailServerParametersRequest sends the lower-cased name as collect_type, e.g. POP3 as "pop3".
     * EXCHANGE also makes it leave out the outgoing server fields.
     */
    public enum INCOMING_SERVER_TYPE {
        IMAP, POP3, EXCHANGE
    }

    private String mEmail;
    private String mPassword;
    private String mLogin;
    /**
     * When set, it goes out as the mrcu cookie of the settings request; null sends no cookie.
     */
    private String mMrcuCookie;
    private INCOMING_SERVER_TYPE mIncomingServerType;
    private String mIncomingServerHost;
    /**
     * 0 until set. Ports are not range-checked here, so any int is passed on as given.
     */
    private int mIncomingServerPort;
    private boolean mIncomingServerUseSsl;
    private String mOutgoingServerHost;
    private int mOutgoingServerPort;
    private boolean mOutgoingServerUseSsl;
    /**
     * Null means the request sends no code field at all.
     */
    private String mCaptchaCode;

    public MailServerParameters(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * The login on the incoming server; the e-mail address when none was given.
     */
    public String getLogin() {
        // Only null falls back: an empty login is kept as given and sent empty.
        return mLogin == null ? mEmail : mLogin;
    }

    public void setLogin(String login) {
        // Passing null restores the fallback to the e-mail address.
        mLogin = login;
    }

    public String getMrcuCookie() {
        return mMrcuCookie;
    }

    public void setMrcuCookie(String mrcuCookie) {
        mMrcuCookie = mrcuCookie;
    }

    public INCOMING_SERVER_TYPE getIncomingServerType() {
        return mIncomingServerType;
    }

    /**
     * With EXCHANGE, the request ignores the outgoing host, port and SSL flag, whatever they hold.
     */
    public void setIncomingServerType(INCOMING_SERVER_TYPE incomingServerType) {
        mIncomingServerType = incomingServerType;
    }

    public String getIncomingServerHost() {
        return mIncomingServerHost;
    }

    public void setIncomingServerHost(String incomingServerHost) {
        mIncomingServerHost = incomingServerHost;
    }

    public int getIncomingServerPort() {
        return mIncomingServerPort;
    }

    public void setIncomingServerPort(int incomingServerPort) {
        mIncomingServerPort = incomingServerPort;
    }

    public boolean isIncomingServerUseSsl() {
        return mIncomingServerUseSsl;
    }

    public void setIncomingServerUseSsl(boolean incomingServerUseSsl) {
        mIncomingServerUseSsl = incomingServerUseSsl;
    }

    public String getOutgoingServerHost() {
        return mOutgoingServerHost;
    }

    public void setOutgoingServerHost(String outgoingServerHost) {
        mOutgoingServerHost = outgoingServerHost;
    }

    public int getOutgoingServerPort() {
        return mOutgoingServerPort;
    }

    public void setOutgoingServerPort(int outgoingServerPort) {
        mOutgoingServerPort = outgoingServerPort;
    }

    public boolean isOutgoingServerUseSsl() {
        return mOutgoingServerUseSsl;
    }

    public void setOutgoingServerUseSsl(boolean outgoingServerUseSsl) {
        mOutgoingServerUseSsl = outgoingServerUseSsl;
    }

    public String getCaptchaCode() {
        return mCaptchaCode;
    }

    public void setCaptchaCode(String captchaCode) {
        mCaptchaCode = captchaCode;
    }
}
