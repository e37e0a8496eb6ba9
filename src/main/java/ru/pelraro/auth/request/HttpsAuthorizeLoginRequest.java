/*
 * Logs in to the mail host's cgi-bin/auth endpoint with a login and password, asking for a mobile
 * JSON reply through fixed query flags. Before sending, it attaches any stored tsa cookie kept by
 * MailSecondStepActivity and writes the credentials as a form body. After the response, it saves a
 * newly issued tsa cookie back, so the cookie carries over between logins.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import ru.pelraro.auth.webview.MailSecondStepActivity;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "HttpsAuthorizeLoginRequest")
public class HttpsAuthorizeLoginRequest extends AuthorizeRequest {
	
	private final static Log LOG = Log.getLog(HttpsAuthorizeLoginRequest.class);
	
	private final String mLogin;
	private final String mPassword;
        
        private Context mContext;
	
	public HttpsAuthorizeLoginRequest(Context context, HostProvider host, String login, String password) {
		super(context, host);
		mLogin = login;
		mPassword = password;
                mContext = context;
	}
	
	@Override
	protected Uri createUrl(HostProvider host) {
		return host.getUrlBuilder().appendPath("cgi-bin").appendPath("auth")
				.appendQueryParameter("mobile", "1")
				.appendQueryParameter("simple", "1")
                                .appendQueryParameter("useragent", "android")
				.appendQueryParameter("mob_json", "1").build();
	}

	@Override
	protected String getLogTag() {
		return "HttpsAuthorizeLoginRequest";
	}
        
        @Override
        protected void prepareConnection(HttpURLConnection connection) throws IOException {
            // Request properties must be set before getOutputStream opens the connection, because
            // setRequestProperty throws once connected, so the cookie and method are set first and
            // the body is written last.
            super.prepareConnection(connection);
            String tsaCookie = MailSecondStepActivity.getTsaCookie(mContext);
            LOG.d("tsa present = " + !TextUtils.isEmpty(tsaCookie));
            if (!TextUtils.isEmpty(tsaCookie)) {
                connection.setRequestProperty("Cookie", "tsa=" + tsaCookie);
            }
            // The credentials go in the POST body, out of the URL that servers and proxies log.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            OutputStream body = connection.getOutputStream();
            // Both values are URL-encoded, so a login such as a b@x is sent as a+b%40x and an
            // ampersand in the password cannot split the form fields.
            body.write(("Login=" + URLEncoder.encode(mLogin) + "&Password=" + URLEncoder.encode(mPassword)).getBytes("UTF-8"));
            body.close();
        }
        
        @Override
        protected void processResponse(Response response) {
            super.processResponse(response);
            String newTsaCookie = extractCookie(getConnection(), "tsa");
            // A missing or empty tsa cookie in the reply leaves the stored one untouched rather
            // than clearing it.
            if (!TextUtils.isEmpty(newTsaCookie)) {
                MailSecondStepActivity.setTsaCookie(mContext, newTsaCookie);
            }
        }
}
