/*
 * Builds a compact device description for one request: getJson writes a subset of the inherited
 * values under its own capitalized keys, and appendQueryParameters sends that whole JSON text as a
 * single query parameter instead of one parameter per field.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "AuthDeviceInfo", logLevel = Log.Level.V)
public class AuthDeviceInfo extends DeviceInfo {

    private static final long serialVersionUID = 3311991173028610081L;
    private static final Log LOG = Log.getLog(AuthDeviceInfo.class);

    public AuthDeviceInfo(Context c) {
        super(c);
    }

    @Override
    public String getJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("OS", getOs());
            result.put("AppVersion", getAppVersion() );
            result.put("Device", getModel());
            result.put("Timezone", getTimezone());
            result.put("DeviceName", getDeviceName());
            // The two optional keys go through the inherited putIfExist, so a blank value, such as
            // a null SIM operator hash, leaves the key out.
            putIfExist(result, PLAY_SERVICE_PARAM_KEY, getPlayServicesVersion());
            putIfExist(result, SIM_OPERATOR_PARAM_KEY, getSimOperator());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        LOG.d(result.toString());
        return result.toString();
    }

    @Override
    public void appendQueryParameters(Uri.Builder urlBuilder) {
        urlBuilder.appendQueryParameter("DeviceInfo", getJson());
    }
}
