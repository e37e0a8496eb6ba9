/*
 * Maps a reply onto one Device through its JSON "data" object. Unknown properties are ignored, so
 * extra fields in the reply do not make Jackson fail.
 */
package ru.pelraro.calendar.server.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import ru.pelraro.calendar.entities.Device;

/**
 * wrapper for device data response parsing
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceResponse extends AbstractResponse {

    @JsonProperty("data")
    private Device data;

    public Device getData() {
        return data;
    }

    public void setData(Device data) {
        this.data = data;
    }
}
