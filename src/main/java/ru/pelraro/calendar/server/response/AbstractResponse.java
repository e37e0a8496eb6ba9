package ru.pelraro.calendar.server.response;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Envelope of every calendar server response: {"status": int, "errors": [str], "data": ...}.
 * The status in the body, not the HTTP code, tells success (200 GET, 201 POST, 202 PUT).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractResponse {

    @JsonProperty("status")
    private int status;

    @JsonProperty("errors")
    private List<String> errors;

    /**
     * The user the notifications were sent for (notification responses only).
     */
    @JsonProperty("email")
    private String email;

    /**
     * Client side: the temporary uid of the entity a POST created.
     */
    @JsonIgnore
    private String tempUid;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @JsonIgnore
    public String getTempUid() {
        return tempUid;
    }

    @JsonIgnore
    public void setTempUid(String tempUid) {
        this.tempUid = tempUid;
    }
}
