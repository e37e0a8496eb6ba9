/*
 * Lists server requests. Each constant stores a URL template, a Spring HttpMethod and the Entities
 * kind sent with it, which is null for several constants. getRequestUrl hands the template to
 * HostSetting.apply, and any %s and %d slots are left for the caller to fill. The GET_EVENT_
 * constants build their templates from SmartEventLoader when this enum is first initialized, so
 * loading Task also calls SmartEventLoader.getInstance(). findTaskByName maps a name back to a
 * constant.
 */
package ru.pelraro.calendar.enums;

import org.springframework.http.HttpMethod;

import ru.pelraro.calendar.server.HostSetting;
import ru.pelraro.calendar.utils.SmartEventLoader;

public enum Task {
    GET_CALENDARS("/v1/calendar/?client=android&api_key=%s", HttpMethod.GET, Entities.CALENDAR),
    GET_COLORS("/v1/color/?client=android&api_key=%s", HttpMethod.GET, Entities.COLOR),
    GET_EVENTS_ALL("/v1/event/?client=android&api_key=%s", HttpMethod.GET, Entities.EVENT),
    GET_TODO("/v1/todo/?client=android&api_key=%s", HttpMethod.GET, Entities.TODO),
    GET_CALENDAR_CATEGORY("/v1/category/?client=android&api_key=%s", HttpMethod.GET, null),
    GET_USER("/v1/user/?client=android", HttpMethod.GET, null),
    GET_NOTIFICATIONS("/v1/notification/?extended_info=true&client=android&api_key=%s", HttpMethod.GET, null),

    /**
     * These templates carry %d before %s. If they are filled with String.format, the first
     * argument must be an integral number such as a long, and a String in that slot throws
     * IllegalFormatConversionException.
     */
    GET_UPDATED_CALENDARS("/v1/calendar/?updated_at=%d&client=android&api_key=%s", HttpMethod.GET, null),
    GET_UPDATED_EVENTS("/v1/event/?updated_at=%d&client=android&api_key=%s", HttpMethod.GET, null),
    GET_UPDATED_TODO("/v2/todo/?updated_at=%d&client=android&api_key=%s", HttpMethod.GET, null),

    GET_ADDRESS_BOOK("https://contacts.example/cgi-bin/addressbook?ajax_call=1&func_name=get_list&viewmode=l&count=4000&page=1&mobile=1&result=email,name,nick",
            HttpMethod.GET, null),

    /**
     * Each link is read only once, during class initialization, and "&api_key=%s" is appended
     * directly to it. The captured template changes only through setRequestUrl.
     */
    GET_EVENT_FIRST(SmartEventLoader.getInstance().getLink(EventPart.FIRST) + "&api_key=%s", HttpMethod.GET, null),
    GET_EVENT_SECOND(SmartEventLoader.getInstance().getLink(EventPart.SECOND) + "&api_key=%s", HttpMethod.GET, null),
    GET_EVENT_THIRD(SmartEventLoader.getInstance().getLink(EventPart.THIRD) + "&api_key=%s", HttpMethod.GET, null),
    GET_EVENT_FOURTH(SmartEventLoader.getInstance().getLink(EventPart.FOURTH) + "&api_key=%s", HttpMethod.GET, null),
    GET_EVENT_FIFTH(SmartEventLoader.getInstance().getLink(EventPart.FIFTH) + "&api_key=%s", HttpMethod.GET, null),
    GET_EVENT_SIXTH(SmartEventLoader.getInstance().getLink(EventPart.SIXTH) + "&api_key=%s", HttpMethod.GET, null),
    GET_EVENT_SEVENTH(SmartEventLoader.getInstance().getLink(EventPart.SEVENTS) + "&api_key=%s", HttpMethod.GET, null),


    POST_CALENDAR("/v1/calendar/?client=android&api_key=%s", HttpMethod.POST, Entities.CALENDAR),
    POST_EVENT("/v1/event/?client=android&api_key=%s", HttpMethod.POST, Entities.EVENT),
    POST_TODO("/v1/todo/?client=android&api_key=%s", HttpMethod.POST, Entities.TODO),
    POST_NOTIFICATION("", HttpMethod.POST, Entities.NOTIFICATION),
    POST_DEVICE("https://calendar.example/api/v2/mobile_devices/?client=android&api_key=%s", HttpMethod.POST, Entities.DEVICE),

    /**
     * The PUT and REMOVE templates with a path slot take two %s values: first the path segment,
     * then the api_key.
     */
    PUT_TODO("/v1/todo/%s/?client=android&api_key=%s", HttpMethod.PUT, Entities.TODO),
    PUT_CALENDAR("/v1/calendar/%s/?client=android&api_key=%s", HttpMethod.PUT, Entities.CALENDAR),
    PUT_EVENT("/v1/event/%s/?client=android&api_key=%s", HttpMethod.PUT, Entities.EVENT),
    PUT_USER("/v1/user/?client=android&api_key=%s", HttpMethod.PUT, Entities.USER),

    REMOVE_EVENT("/v1/event/%s/?client=android&api_key=%s", HttpMethod.DELETE, Entities.EVENT),
    REMOVE_CALENDAR("/v1/calendar/%s/?client=android&api_key=%s", HttpMethod.DELETE, Entities.CALENDAR),
    REMOVE_TODO("/v1/todo/%s/?client=android&api_key=%s", HttpMethod.DELETE, Entities.TODO),
    REMOVE_NOTIFICATION("/v1/notification/%s/?client=android&api_key=%s", HttpMethod.DELETE, null),
    REMOVE_DEVICE("https://calendar.example/api/v2/mobile_devices/%s/?client=android&api_key=%s", HttpMethod.DELETE, Entities.DEVICE);


    private String requestUrl;
    private HttpMethod method;
    private Entities entityToSend;

    Task(String url, HttpMethod httpMethod, Entities ent){
        requestUrl = url;
        method = httpMethod;
        entityToSend = ent;
    }

    public String getRequestUrl(){
        return HostSetting.apply(requestUrl);
    }
    /**
     * An enum constant is a single shared instance, so this changes the template for every user of
     * the constant in the process. The new value still passes through HostSetting.apply when it is
     * read.
     */
    public void setRequestUrl(String newUrl){
        requestUrl = newUrl;
    }

    public HttpMethod getHttpMethod(){
        return method;
    }

    public Entities getEntityToSend(){  return entityToSend;}

    /**
     * Scans values() and compares toString(), which here is the constant name, so "GET_TODO" gives
     * GET_TODO. Unlike valueOf, it returns null instead of throwing for an unknown, differently
     * cased or null name.
     */
    public static Task findTaskByName(String name){
        for(Task type : values()){
            if (type.toString().equals(name)){
                return type;
            }
        }
        return null;
    }
}
