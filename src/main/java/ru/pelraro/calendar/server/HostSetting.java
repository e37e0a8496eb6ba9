package ru.pelraro.calendar.server;

import ru.pelraro.calendar.utils.C;

/**
 * Points the calendar's absolute hosts (contacts, devices, avatars, sign-out, ServerApiHelper) at
 * the scheme and host of the C.API_URL_PROPERTY setting, which C.DevStage.getApiUrl() follows for
 * the API. While the setting is unset, every URL stays as the code names it.
 */
public final class HostSetting {

    private HostSetting() {
    }

    /**
     * An absolute URL with the setting's scheme and host in place of its own; relative ones stay.
     */
    public static String apply(String url) {
        String api = System.getProperty(C.API_URL_PROPERTY);
        int start = url == null ? -1 : url.indexOf("://");
        if (api == null || start < 0) {
            return url;
        }
        int end = url.indexOf('/', start + 3);
        int apiEnd = api.indexOf('/', api.indexOf("://") + 3);
        return (apiEnd < 0 ? api : api.substring(0, apiEnd)) + (end < 0 ? "" : url.substring(end));
    }
}
