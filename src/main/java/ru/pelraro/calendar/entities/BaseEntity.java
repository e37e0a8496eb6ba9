package ru.pelraro.calendar.entities;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Fields every server entity carries. Times are seconds since the epoch. Only the uid goes into
 * request bodies (the server reads it from PUT bodies, temporary uids from POST bodies).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseEntity {

    @Expose
    @JsonProperty("uid")
    protected String uid;

    @JsonProperty("updated")
    protected long updated;

    @JsonProperty("created")
    protected long created;

    @JsonProperty("deleted")
    protected boolean deleted;

    /**
     * Set on exceptions of a recurring event: the start of the occurrence they replace.
     */
    @SerializedName("recurrence_id")
    @JsonProperty("recurrence_id")
    protected String recurrenceId;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getRecurrenceId() {
        return recurrenceId;
    }

    public void setRecurrenceId(String recurrenceId) {
        this.recurrenceId = recurrenceId;
    }

    /**
     * Writes the fields above for a subclass's parcel; readBaseFromParcel reads them back in the
     * same order.
     */
    protected void writeBaseToParcel(Parcel dest) {
        dest.writeString(uid);
        dest.writeLong(created);
        dest.writeLong(updated);
        dest.writeInt(deleted ? 1 : 0);
        dest.writeString(recurrenceId);
    }

    protected void readBaseFromParcel(Parcel source) {
        uid = source.readString();
        created = source.readLong();
        updated = source.readLong();
        deleted = source.readInt() == 1;
        recurrenceId = source.readString();
    }
}
