/*
 * Refreshes an OAuth access token. The refresh token given to the constructor is posted with the
 * client id and grant_type refresh_token. The JSON reply then sets either the access token and its
 * expiry with OK status, or the error details followed by onError.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.OauthParams;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "OAuthAccessRefresh")
public class OAuthAccessRefresh extends OAuthLoginBase {

    private static final Log LOG = Log.getLog(OAuthAccessRefresh.class);

    public OAuthAccessRefresh(Context context, HostProvider host, OauthParams mailParams, String refreshToken) {
        super(context, host, mailParams);
        setRefreshToken(refreshToken);
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("client_id", getMailParams().getClientId()));
        list.add(new BasicNameValuePair("grant_type", "refresh_token"));
        list.add(new BasicNameValuePair("refresh_token", getRefreshToken()));
        return list;
    }

    @Override
    protected void processResponse(Response response) {
        LOG.d("response received");
        try {
            JSONObject resp = new JSONObject(response.getResponseString());
            if (resp.has("access_token")) {
                setAccessToken(resp.getString("access_token"));
                // If access_token is present but expires_in is missing, getLong throws and the
                // catch calls onError, even though the access token has already been stored.
                setExpirationDate(resp.getLong("expires_in"));
                setStatus(ResponseStatus.OK);
            } else if (resp.has("error_code")) {
                setErrorCode(resp.getInt("error_code"));
                // When error_code is present but error is not, the code is kept, getString throws,
                // and onError runs through the catch with no message set.
                setErrorMessage(resp.getString("error"));
                onError();
            } else {
                onError();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onError();
        }
    }

    @Override
    protected String getLogTag() {
        return null;
    }
}
