/*
 * Converts JSON text to entity objects and back, using the shared Jackson mapper for generic
 * mapping and org.json to walk the invitation response field by field. getInvitationResponse reads
 * the top-level and per-item fields itself and hands the nested sender, actions and object data to
 * convertObject and getFromJSONCollection. Most parse and mapping failures are printed and become
 * null or partly filled results rather than exceptions; getFromJSONCollection is the exception,
 * passing IOException on to its caller.
 */
package ru.pelraro.calendar.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.calendar.entities.Action;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.entities.ObjectData;
import ru.pelraro.calendar.entities.Sender;
import ru.pelraro.calendar.server.response.InviteResponse;
import ru.pelraro.calendar.server.response.InviteResponse.Field;

public final class JsonUtil {
    private JsonUtil() {
    }

    public static final Gson DEFAULT_GSON = new Gson();
    /**
     * Single mapper shared by every Jackson call in this class.
     */
    public static final ObjectMapper JACKSON = new ObjectMapper();

    /**
     * Returns null instead of throwing when data is null or empty, or when Jackson cannot map it
     * to clazz.
     */
    public static <T> T convertObject(String data, Class<T> clazz) {

        T obj = null;
        try {
            if (!TextUtils.isEmpty(data)) {
                obj = JACKSON.readValue(data, clazz);
            }
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Wraps one parsed object in a list, so a lone JSON object can be handled like a one-element
     * array.
     */
    private static <T> List<T> getFromJSON(final String json, final Class<T> clazz)
            throws IOException {

        // The anonymous ArrayList subclass adds the element in its initializer; a read failure
        // leaves the constructor as IOException and no list is returned.
        return new ArrayList<T>() {
            {
                add(JACKSON.readValue(json, clazz));
            }
        };
    }

    /**
     * Accepts either a JSON array or a single object: "[{..},{..}]" gives two elements, while
     * "{..}" fails the collection mapping and falls back to a one-element list.
     */
    public static <T> List<T> getFromJSONCollection(String json, Class<T> clazz)
            throws IOException {

        try {
            return JACKSON.readValue(json,
                    TypeFactory.defaultInstance()
                            .constructCollectionType(ArrayList.class, clazz));
        } catch (JsonMappingException e) {
            // not an array: read a single object
            return getFromJSON(json, clazz);
        }
    }

    /**
     * Returns null when Jackson cannot serialize obj; the error is only printed.
     */
    public static <T> String generateJson(T obj) {

        String json = null;

        try {
            json = JACKSON.writeValueAsString(obj);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().serializeNulls().create();
    
    public static InviteResponse getInvitationResponse(String object) {
        InviteResponse response = null;
        try {
            // Invalid JSON throws here, before the response exists, so the method returns null.
            JSONObject json = new JSONObject(object);
            response = new InviteResponse();

            // Status and email are required: a missing or mistyped value throws JSONException, and
            // the caller gets the response with only the fields set before the failure.
            response.setStatus(json.getInt(Field.REQUEST_STATUS.getName()));
            response.setEmail(json.getString(Field.EMAIL.getName()));

            // isNull is true both for an absent key and for JSON null, so the data list stays
            // unset in either case.
            if (!json.isNull(Field.DATA.getName())) {

                JSONArray data = json.getJSONArray(Field.DATA.getName());
                final int length = data.length();
                List<Invitation> invitations = new ArrayList<Invitation>();
                for (int i = 0; i < length; i++) {
                    Invitation invitation = new Invitation();
                    JSONObject item = data.getJSONObject(i);

                    if (!item.isNull(Field.CATEGORY.getName())) {
                        invitation
                                .setCategory(item.getString(Field.CATEGORY
                                        .getName()));
                    }

                    // The updated time is required for every item; if one item lacks it, the loop
                    // aborts and setData below is never reached, so no invitations are kept.
                    invitation.setUpdated(item.getLong(Field.UPDATED.getName()));
                    if (!item.isNull(Field.SENDER.getName())) {
                        // The nested value is passed to Jackson as text; an empty or unmappable
                        // sender leaves the field null rather than failing the item.
                        invitation.setSender(convertObject(
                                item.getString(Field.SENDER.getName()),
                                Sender.class));
                    }
                    if (!item.isNull(Field.ACTIONS.getName())) {
                        // Actions may come as an array or as a single object; a read failure here
                        // propagates as IOException and aborts the whole list.
                        invitation.setActions(getFromJSONCollection(
                                item.getString(Field.ACTIONS.getName()),
                                Action.class));
                    }
                    if (!item.isNull(Field.ACTION.getName())) {
                        invitation.setAction(item.getString(Field.ACTION
                                .getName()));
                    }
                    if (!item.isNull(Field.MSG.getName())) {
                        invitation.setMessage(item.getString(Field.MSG
                                .getName()));
                    }
                    if (!item.isNull(Field.MSG_PLAIN.getName())) {
                        invitation.setMessagePlain(item
                                .getString(Field.MSG_PLAIN.getName()));
                    }
                    if (!item.isNull(Field.UID.getName())) {
                        invitation.setUid(item.getString(Field.UID.getName()));
                    }

                    if (!item.isNull(Field.OBJECT_DATA.getName())) {
                        invitation
                                .setData(convertObject(
                                        item.getString(Field.OBJECT_DATA
                                                .getName()), ObjectData.class));
                    }

                    invitations.add(invitation);
                }
                // The list is attached only after every item parsed.
                response.setData(invitations);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Raised by getFromJSONCollection while reading actions.
            e.printStackTrace();
        }

        return response;

    }
}
