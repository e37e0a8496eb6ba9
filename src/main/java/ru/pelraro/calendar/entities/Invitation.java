/*
 * Invitation record that can be filled three ways: by Jackson from JSON, with unknown properties
 * ignored and nulls left out on output; from a SQLite cursor row, where sender, object data and
 * actions are kept as JSON text; or from a Parcel. Setters keep derived state in step: setting the
 * message recomputes the brief description, and setting the category drops the cached Category,
 * which getInvitationCategory rebuilds on demand. readFromParcel assigns fields directly and so
 * skips that derivation.
 */
package ru.pelraro.calendar.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.pelraro.calendar.enums.TableInvitation;
import ru.pelraro.calendar.utils.HtmlStringParser;
import ru.pelraro.calendar.utils.JsonUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Invitation extends BaseEntity implements Parcelable {

    @JsonProperty("action")
    @Expose
    private String action;

    @JsonProperty("actions")
    @Expose
    private List<Action> actions;

    @JsonProperty("category")
    @Expose
    private String category;

    @JsonProperty("message")
    @Expose
    private String message;

    @JsonProperty("object_data")
    private ObjectData data;

    @JsonProperty("sender")
    @Expose
    private Sender sender;

    private String messagePlain;

    private String answer;

    private String briefDescription;

    @JsonIgnore
    private Category invitationCategory;

    private String objectUid;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String manswer) {
        this.answer = manswer;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
        // Dropped so that the next getInvitationCategory call parses the new text instead of
        // returning the old value.
        invitationCategory = null;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        // The brief description is derived from the raw message each time, so only a later
        // setBriefDescription call can hold a different one.
        setBriefDescription(HtmlStringParser.getBriefInvitationDescription(this.message));
    }

    public String getMessagePlain() {
        return messagePlain;
    }

    public void setMessagePlain(String messagePlain) {
        this.messagePlain = messagePlain;
    }

    public Sender getSender() {
        return sender;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public ObjectData getData() {
        return data;
    }

    public void setData(ObjectData data) {
        this.data = data;
    }

    public String getBriefDescription() {
        return briefDescription;
    }

    public String getObjectUid() {
        return objectUid;
    }

    public void setObjectUid(String objectUid) {
        this.objectUid = objectUid;
    }

    public void setBriefDescription(String briefDescription) {
        this.briefDescription = briefDescription;
    }

    /**
     * Parses lazily: with category "Event-Sharing", the case-insensitive match in fromString gives
     * EVENT_SHARING, which is then cached. A null or empty category makes fromString throw
     * IllegalArgumentException. Text that matches no constant returns null, leaves the cache empty
     * and is parsed again on every call.
     */
    public Category getInvitationCategory() {
        if (invitationCategory == null) {
            invitationCategory = Category.fromString(category);
        }

        return invitationCategory;
    }

    public enum Category {
        UNKOWN("unknown"),
        CALENDAR_SHARING("calendar-sharing"),
        EVENT_SHARING("event-sharing"),
        EVENT_NOTIFY("event-notify");

        private String category;
        Category(String category) {
            this.category = category;
        }

        public String getName() {
            return category;
        }

        /**
         * Linear search over the constants, comparing their names case-insensitively. Unmatched
         * text yields null, not UNKOWN, whose name "unknown" is matched only when that word
         * arrives in some letter case.
         */
        public static Category fromString(String str) {
            if (TextUtils.isEmpty(str)) {
                throw new IllegalArgumentException("Category cannot be null!");
            }

            for (Category category : Category.values()) {
                if (category.getName().equalsIgnoreCase(str)) {
                    return category;
                }
            }

            return null;
        }
    }

    public static Creator<Invitation> CREATOR = new Creator<Invitation>(){

        @Override
        public Invitation createFromParcel(Parcel source) {
            return new Invitation(source);
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }

    };

    public Invitation() {}

    Invitation(Parcel src) {
       readFromParcel(src);
    }

    /**
     * Reads the row at the cursor's current position. getColumnIndexOrThrow throws
     * IllegalArgumentException when a column is absent, so the query must select every
     * TableInvitation column used here. Sender and object data are parsed from JSON text by
     * JsonUtil.
     */
    public Invitation(Cursor cursor) {
        this.setMessagePlain(cursor.getString(cursor.getColumnIndexOrThrow(TableInvitation.COLUMN_MESSAGE_PLAIN.getString())));

        Sender sender = JsonUtil.convertObject(cursor.getString(cursor.getColumnIndexOrThrow(TableInvitation.COLUMN_SENDER.getString())), Sender.class);
        this.setSender(sender);

        ObjectData data = JsonUtil.convertObject(cursor.getString(cursor.getColumnIndexOrThrow(TableInvitation.COLUMN_DATA.getString())), ObjectData.class);
        this.setData(data);

        this.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow(TableInvitation.COLUMN_UPDATED.getString())));

        // setMessage also fills briefDescription from the message, so the brief description is
        // never read from the row.
        this.setMessage(cursor.getString(cursor.getColumnIndexOrThrow(TableInvitation.COLUMN_MESSAGE.getString())));
        this.setAction(cursor.getString(cursor.getColumnIndexOrThrow(TableInvitation.COLUMN_ACTION.getString())));

        this.setUid(cursor.getString(cursor.getColumnIndexOrThrow(TableInvitation.COLUMN_UID.getString())));
        this.setAnswer(cursor.getString(cursor.getColumnIndexOrThrow(TableInvitation.COLUMN_ANSWER.getString())));
        this.setCategory(cursor.getString(cursor.getColumnIndexOrThrow(TableInvitation.COLUMN_CATEGORY.getString())));
        this.setAnswer(cursor.getString(cursor.getColumnIndexOrThrow(TableInvitation.COLUMN_ANSWER.getString())));

        this.setObjectUid(cursor.getString(cursor.getColumnIndexOrThrow(TableInvitation.COLUMN_OBJECT_UID.getString())));

        String actions = cursor.getString(cursor.getColumnIndexOrThrow(TableInvitation.COLUMN_ACTIONS.getString()));

        // An empty or null actions column leaves actions null. A JSON parse failure is printed and
        // likewise leaves actions null, so the rest of the row still loads.
        if (!TextUtils.isEmpty(actions)){
            try {
                this.setActions(JsonUtil.<Action>getFromJSONCollection(actions, Action.class));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Two invitations are equal when answer, action, category, message and uid all match, with two
     * nulls counting as equal. Sender, data, actions and the other fields are not compared.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null) return false;

        if (o instanceof Invitation) {
            Invitation notif = (Invitation) o;
            // Each of these checks returns false when at least one side is non-null and the two
            // differ. For answers "yes" and null, the first clause holds and "yes".equals(null) is
            // false, so the result is false. For null and null, the first clause fails and the
            // check passes.
            if ((answer != null || notif.getAnswer() != null) && (answer == null || !answer.equals(notif.getAnswer()))) return false;
            if ((action != null || notif.getAction() != null) && (action == null || !action.equals(notif.getAction()))) return false;
            if ((category != null || notif.getCategory() != null) && (category == null || !category.equals(notif.getCategory()))) return false;
            if ((message != null || notif.getMessage() != null) && (message == null || !message.equals(notif.getMessage()))) return false;
            return (uid == null && notif.getUid() == null) || (uid != null && uid.equals(notif.getUid()));
        }
        return false;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * These ten fields and the base entity's fields go into the parcel.
     * readFromParcel reads them back in exactly this order, so both lists must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(answer);
        dest.writeString(action);
        dest.writeTypedList(actions);
        dest.writeString(category);
        dest.writeString(message);
        dest.writeString(messagePlain);
        dest.writeParcelable(data, flags);
        dest.writeParcelable(sender, flags);
        dest.writeString(briefDescription);
        dest.writeString(objectUid);
        writeBaseToParcel(dest);
    }

    /**
     * Assigns fields directly rather than through setters, so briefDescription is taken from the
     * parcel as written, and invitationCategory stays null until it is next requested.
     */
    protected void readFromParcel(Parcel source) {
        this.answer = source.readString();
        this.action = source.readString();
        // A fresh list is assigned before readTypedList fills it, so actions is never null after
        // unparceling.
        this.actions = new ArrayList<Action>();
        source.readTypedList(this.actions, Action.CREATOR);
        this.category = source.readString();
        this.message = source.readString();
        this.messagePlain = source.readString();
        // Each Parcelable is read with its own class loader, and the reading order here mirrors
        // writeToParcel field for field.
        this.data = (ObjectData) source.readParcelable(ObjectData.class.getClassLoader());
        this.sender = (Sender) source.readParcelable(Sender.class.getClassLoader());
        this.briefDescription = source.readString();
        this.objectUid = source.readString();
        // Base fields come last on both sides, matching writeBaseToParcel at the end of
        // writeToParcel.
        readBaseFromParcel(source);
    }
}
