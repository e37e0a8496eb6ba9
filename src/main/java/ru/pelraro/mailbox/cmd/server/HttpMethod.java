/*
 * Turns an object's fields marked with Param into name-value pairs for one target: GET, POST, URL
 * or HEADER. Each public parse method walks the class chain and keeps the fields whose Param
 * method matches. It reads each value directly or through a getter, then lets the Param type split
 * the value into pairs.
 */
package ru.pelraro.mailbox.cmd.server;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

public enum HttpMethod {
    GET, POST, URL, HEADER;

    public static <T> List<NameValuePair> parseUrlPathParams(final T params) {
        return parseParams(params, URL);
    }

    public static <T> List<NameValuePair> parseGetParams(final T params) {
        return parseParams(params, GET);
    }

    public static <T> List<NameValuePair> parsePostParams(final T params) {
        return parseParams(params, POST);
    }

    public static <T> List<NameValuePair> parseHeaders(final T params) {
        return parseParams(params, HEADER);
    }

    private static <T> List<NameValuePair> parseParams(final T params, final HttpMethod method) {
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        // Null params give an empty list rather than failing.
        if (params != null) {
            List<Field> paramFields = getAllParamFields(params);
            for (Field field : paramFields) {
                Param annotation = field.getAnnotation(Param.class);
                // Fields marked for another method are skipped, so one params object can feed all
                // four parse methods.
                if (annotation.method() == method) {
                    paramsList.addAll(parseField(field, annotation, params, paramsList.size()));
                }
            }
        }
        return paramsList;
    }

    private static <T> List<Field> getAllParamFields(final T params) {
        List<Field> fields = new ArrayList<Field>();
        Class<?> currentClass = params.getClass();
        // Stops before Object, whose superclass is null. Subclass fields are listed before
        // superclass fields, which sets the pair order.
        while (currentClass.getSuperclass() != null) {
            for (Field f : currentClass.getDeclaredFields()) {
                if (f.isAnnotationPresent(Param.class)) {
                    fields.add(f);
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        return fields;
    }

    private static <T> List<NameValuePair> parseField(final Field field, final Param annotation, final T params, final int listSize) {
        // Lets field.get read private or protected fields.
        field.setAccessible(true);
        String name = getNameFromField(field, annotation);
        Object value = getValueFromField(field, annotation, params);
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        // Null values add no pairs, so optional params can be left null.
        if (value != null) {
            result.addAll(annotation.type().parse(name, value));
        }
        return result;
    }

    private static String getNameFromField(final Field field, final Param annotation) {
        String name = annotation.name();
        // A null or empty Param name falls back to the field name, so a field userId is sent as
        // userId.
        if (TextUtils.isEmpty(name)) {
            name = field.getName();
        }
        return name;
    }

    private static <T> Object getValueFromField(final Field field, final Param annotation, final T params) {
        Object value = null;
        try {
            if (annotation.useGetter()) {
                // With throwExceptions true, a missing getter raises IllegalArgumentException
                // instead of returning null.
                Method getter = findGetMethod(field, annotation.getterName(), true);
                value = getter.invoke(params);
            } else {
                value = field.get(params);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static Method findGetMethod(Field field, String getterName, boolean throwExceptions) {
        Method m = null;
        try {
            // getMethod finds only public no-argument methods, inherited ones included.
            m = field.getDeclaringClass().getMethod(getMethodName(field, getterName));
        } catch (Exception e) {
            if (throwExceptions) {
                throw new IllegalArgumentException("Could not find appropriate get method for " + field);
            }
        }
        return m;
    }

    private static String getMethodName(Field field, String getterName) {
        // Without an explicit getterName, a JavaBean-style name is built, so a field token gives
        // getToken.
        if (TextUtils.isEmpty(getterName)) {
            getterName = methodFromField(field, "get");
        }
        return getterName;
    }

    private static String methodFromField(final Field field, String type) {
        // Locale.US keeps the upper-casing independent of the device locale.
        return type + field.getName().substring(0, 1).toUpperCase(Locale.US) + field.getName().substring(1);
    }
}
