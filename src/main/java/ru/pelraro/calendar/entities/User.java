/*
 * Describes a user's profile and settings: name, email, time zone, working days and hours, default
 * reminders, a secret, server time and a phone flag. These are mapped to JSON keys through Jackson
 * and Gson annotations. The Cursor constructor rebuilds a User from one row of the user table.
 * Plain columns are copied directly, the time zone and working time are each assembled from a pair
 * of columns, and working days and reminders are stored as JSON text and decoded with the shared
 * Gson instance. The uid is taken from the email, so the email serves as the user's identity.
 */
package ru.pelraro.calendar.entities;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import ru.pelraro.calendar.enums.TableUser;
import ru.pelraro.calendar.utils.JsonUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends BaseEntity {


    @JsonProperty("free_busy")
    @Expose
    private boolean free_busy;

    @JsonProperty("reminders")
    @Expose
    private List<Reminder> reminders;

    @JsonProperty("name")
    private String name;
    @JsonProperty("email")
    private String email;
    @JsonProperty("timezone")
    @Expose
    private Timezone timezone;
    @JsonProperty("working_days")
    @SerializedName("working_days")
    @Expose
    private int[] workingDays;
    @JsonProperty("working_time")
    @SerializedName("working_time")
    @Expose
    private WorkingTime workingTime;
    @JsonProperty("secret")
    @Expose
    private String secret;
    @JsonProperty("server_time")
    @SerializedName("server_time")
    @Expose
    private long serverTime;
    @JsonProperty("has_phone")
    private boolean hasPhone;


    public User(Cursor cursor) {
        setName(cursor.getString(cursor.getColumnIndexOrThrow(TableUser.COLUMN_NAME.getColumnName())));
        setEmail(cursor.getString(cursor.getColumnIndexOrThrow(TableUser.COLUMN_EMAIL.getColumnName())));
        Timezone timezone = new Timezone();
        timezone.setName(cursor.getString(cursor.getColumnIndexOrThrow(TableUser.COLUMN_TZ_NAME.getColumnName())));
        timezone.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(TableUser.COLUMN_TZ_DESCRIPTION.getColumnName())));
        setTimezone(timezone);
        setSecret(cursor.getString(cursor.getColumnIndexOrThrow(TableUser.COLUMN_SECRET.getColumnName())));
        setServerTime(cursor.getLong(cursor.getColumnIndexOrThrow(TableUser.COLUMN_SERVER_TIME.getColumnName())));
        // Working days are stored as a JSON array string; for example "[1,2,5]" becomes the int
        // array {1, 2, 5}. If the text parses to null or to an empty list, setWorkingDays is not
        // called and workingDays stays null.
        String WD = cursor.getString(cursor.getColumnIndexOrThrow(TableUser.COLUMN_WORKING_DAYS.getColumnName()));
        List<Integer> listWD = JsonUtil.GSON.fromJson(WD, new TypeToken<List<Integer>>() {
        }.getType());
        if (listWD != null && !listWD.isEmpty()) {
                int[] wd = new int[listWD.size()];
            for (int i = 0; i < listWD.size(); i++) {
                    wd[i] = listWD.get(i);
                }
                setWorkingDays(wd);
            }

        WorkingTime workingTime = new WorkingTime();
        workingTime.setStart(cursor.getString(cursor.getColumnIndexOrThrow(TableUser.COLUMN_WORKING_TIME_START.getColumnName())));
        workingTime.setEnd(cursor.getString(cursor.getColumnIndexOrThrow(TableUser.COLUMN_WORKING_TIME_END.getColumnName())));
        setWorkingTime(workingTime);
        // Reminders are stored as a JSON array of Reminder objects. Whatever Gson returns,
        // including null, is stored unchanged.
        String reminders = cursor.getString(cursor.getColumnIndexOrThrow(TableUser.COLUMN_REMINDERS.getColumnName()));
        List<Reminder> listR = JsonUtil.GSON.fromJson(reminders, new TypeToken<List<Reminder>>() {
        }.getType());
        setReminders(listR);
        // Runs after setEmail, so the uid equals the email just read; moving this line earlier
        // would set a null uid.
        setUid(getEmail());
        // 1 means the user has a phone; 0 or any other value gives false.
        boolean has_phone = cursor.getInt(cursor.getColumnIndexOrThrow(TableUser.COLUMN_HAS_PHONE.getColumnName())) == 1;
        setHasPhone(has_phone);
    }

    public User() { }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Reminder> getReminders() {
        return reminders;
    }

    public void setReminders(List<Reminder> reminders) {
        this.reminders = reminders;
    }

    public Timezone getTimezone() {
        return timezone;
    }

    public void setTimezone(Timezone timezone) {
        this.timezone = timezone;
    }

    public int[] getWorkingDays() {
        return workingDays;
    }

    public void setWorkingDays(int[] working_days) {
        this.workingDays = working_days;
    }

    public WorkingTime getWorkingTime() {
        return workingTime;
    }

    public void setWorkingTime(WorkingTime working_time) {
        this.workingTime = working_time;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long server_time) {
        this.serverTime = server_time;
    }

    public boolean isHasPhone() {
        return hasPhone;
    }

    public void setHasPhone(boolean hasPhone) {
        this.hasPhone = hasPhone;
    }

}
