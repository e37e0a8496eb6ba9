/*
 * Holds one device record as a platform string and a token string. Jackson maps the JSON keys
 * "platform" and "token" and skips any other keys, and @Expose marks both fields for Gson. Neither
 * field is checked or parsed.
 */
package ru.pelraro.calendar.entities;

import com.google.gson.annotations.Expose;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A device registered for push messages: its platform and its push registration token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device extends BaseEntity {

    @Expose
    @JsonProperty("platform")
    private String platform;

    @Expose
    @JsonProperty("token")
    private String token;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
