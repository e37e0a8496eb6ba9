/*
 * Variant of DeviceInfo whose getJson uses the keys version and type where the base class uses ver
 * and device_type, and whose appendQueryParameters adds the device id after all base parameters.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

public class RegDeviceInfo extends DeviceInfo {

    private static final long serialVersionUID = 5475689057514119175L;
    private static final Log LOG = Log.getLog(RegDeviceInfo.class);

    public RegDeviceInfo(Context c) {
        super(c);
    }

    @Override
    public String getJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("os", getOs());
            result.put("os_version", getOsVersion());
            result.put("version", getAppVersion() );
            result.put("vendor", getVendor());
            result.put("model", getModel());
            result.put("type", getType());
            result.put("country", getCountry());
            result.put("language", getLanguage());
            result.put("timezone", getTimezone());
            result.put("device_name", getDeviceName());
            result.put("id", getId());
            // These two are put directly rather than through putIfExist; a null SIM hash still
            // leaves its key out, since JSONObject.put with a null value removes the mapping.
            result.put(PLAY_SERVICE_PARAM_KEY, getPlayServicesVersion());
            result.put(SIM_OPERATOR_PARAM_KEY, getSimOperator() );
        } catch (JSONException je) {
            je.printStackTrace();
        }
        LOG.d(result.toString());
        return result.toString();
    }

    @Override
    public void appendQueryParameters(Uri.Builder urlBuilder) {
        super.appendQueryParameters(urlBuilder);
        // The base method omits id, so it is added here, last.
        urlBuilder.appendQueryParameter("id", getId());
    }
}
