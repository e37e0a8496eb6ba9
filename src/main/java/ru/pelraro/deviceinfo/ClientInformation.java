/*
 * Pairs a device id with a DeviceInfo snapshot; newInstance builds both from a Context and takes
 * the id from DeviceId, the same source DeviceInfo uses for its own id.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;

import ru.pelraro.util.log.Log;

public class ClientInformation {
    private final String mDeviceId;
    private final DeviceInfo mDeviceInfo;
    private final static Log LOG = Log.getLog(ClientInformation.class);

    public ClientInformation(String deviceId, DeviceInfo deviceInfo) {
        mDeviceId = deviceId;
        mDeviceInfo = deviceInfo;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public static ClientInformation newInstance(Context context) {
        return new ClientInformation(new DeviceId().getDeviceId(context), new DeviceInfo(context));
    }
}
