/*
 * Represents an address-book contact that can be created empty, read from a database row, or
 * restored from a Parcel. Setting the email also derives the avatar address from it, and the
 * cursor constructor picks a display name once all columns are read. writeToParcel and
 * readFromParcel must list the same seven values in the same order, because a Parcel is read back
 * by position.
 */
package ru.pelraro.calendar.entities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import ru.pelraro.calendar.server.HostSetting;
import ru.pelraro.calendar.enums.TableAddressBook;
import ru.pelraro.calendar.utils.StringUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Contact extends BaseEntity implements Parcelable {
    private String id;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("nick")
    private String nick;
    private String targetNameString;
    private String avatar;
    /**
     * Jackson skips matched; it travels only through the Parcel, as 1 or 0.
     */
    @JsonIgnore
    private boolean matched;

    public Contact() {
    }

    public Contact(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Unlike Calendar's cursor constructor, this one needs every column in the projection, or
     * getColumnIndexOrThrow throws IllegalArgumentException. processTargetName runs last because
     * it reads name, nick and email.
     */
    public Contact(Cursor cursor) {
        setId(cursor.getString(cursor.getColumnIndexOrThrow(TableAddressBook.COLUMN_CONTACT_ID.getColumnName())));
        setName(cursor.getString(cursor.getColumnIndexOrThrow(TableAddressBook.COLUMN_NAME.getColumnName())));
        setEmail(cursor.getString(cursor.getColumnIndexOrThrow(TableAddressBook.COLUMN_EMAIL.getColumnName())));
        setNick(cursor.getString(cursor.getColumnIndexOrThrow(TableAddressBook.COLUMN_NICK.getColumnName())));
        processTargetName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getTargetNameString() {
        return targetNameString;
    }

    public void setTargetNameString(String targetNameString) {
        this.targetNameString = targetNameString;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The email is percent-encoded with Uri.encode before it is inserted, so "a+b@c" becomes
     * "a%2Bb%40c" in the query. The result passes through HostSetting.apply before it is stored as
     * the avatar.
     */
    public void setEmail(String email) {
        this.email = email;
        setAvatar(HostSetting.apply(StringUtil.getFormattedString(
                "https://avatars.example/pic?email=%s&width=48&height=48", Uri.encode(email))));
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Picks the first non-empty value of name, nick and email; if all three are null or empty,
     * targetNameString keeps its previous value.
     */
    private void processTargetName() {
        if (!TextUtils.isEmpty(name)) {
            setTargetNameString(name);
        } else if (!TextUtils.isEmpty(nick)) {
            setTargetNameString(nick);
        } else if (!TextUtils.isEmpty(email)) {
            setTargetNameString(email);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(email);
        parcel.writeString(name);
        parcel.writeString(nick);
        parcel.writeString(id);
        parcel.writeString(avatar);
        parcel.writeInt(matched ? 1 : 0);
        parcel.writeString(targetNameString);
    }

    /**
     * Assigns the fields directly rather than through setEmail, so the avatar comes from the
     * parcel instead of being recomputed.
     */
    private void readFromParcel(Parcel parcel) {
        email = parcel.readString();
        name = parcel.readString();
        nick = parcel.readString();
        id = parcel.readString();
        avatar = parcel.readString();
        matched = parcel.readInt() == 1;
        targetNameString = parcel.readString();
    }

    /**
     * Android uses this creator to rebuild Contact objects and arrays when a Parcel is
     * unmarshalled.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel parcel) {
            return new Contact(parcel);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
