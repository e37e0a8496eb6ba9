/*
 * Builds equals, hashCode and toString for model classes from their fields. equalsFor and
 * hashCodeFor take the significant fields as arrays, so a class's equals and hashCode agree when
 * both are fed the same fields in the same order. toStringFor reads every non-static field by
 * reflection instead, walking up the superclass chain, and valueToString expands arrays
 * recursively.
 */
package ru.pelraro.calendar.utils.thirdparty;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Helpers for equals, hashCode and toString of model objects.
 */
public final class ModelUtil {
    private static final int HASH_SEED = 23;
    private static final int ODD_PRIME = 37;

    private ModelUtil() {
    }

    public static boolean areEqual(boolean aThis, boolean aThat) {
        return aThis == aThat;
    }

    public static boolean areEqual(long aThis, long aThat) {
        return aThis == aThat;
    }

    public static boolean areEqual(Object aThis, Object aThat) {
        // Null-safe: two nulls are equal, and a null against a non-null is not.
        return aThis == null ? aThat == null : aThis.equals(aThat);
    }

    /**
     * Field by field equality of two arrays of significant fields; arrays inside are compared
     * element by element.
     */
    public static boolean equalsFor(Object[] aThisSignificantFields, Object[] aThatSignificantFields) {
        return Arrays.deepEquals(aThisSignificantFields, aThatSignificantFields);
    }

    public static int hashCodeFor(Object... aFields) {
        int result = HASH_SEED;
        for (Object field : aFields) {
            int fieldHash;
            if (field == null) {
                fieldHash = 0;
            } else if (field.getClass().isArray()) {
                // Wrapping the array in a one-element array makes deepHashCode hash it by content,
                // primitive and nested arrays included, rather than by identity.
                fieldHash = Arrays.deepHashCode(new Object[] { field });
            } else {
                fieldHash = field.hashCode();
            }
            // Order matters: fields (1, null) give 37*23+1 = 852, then 37*852+0 = 31524, while
            // (null, 1) give 37*(37*23)+1 = 31488. Overflow wraps silently.
            result = ODD_PRIME * result + fieldHash;
        }
        return result;
    }

    /**
     * "ClassName {field=value, ...}" over the non-static fields of the object and its superclasses.
     */
    public static String toStringFor(Object aObject) {
        if (aObject == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder(aObject.getClass().getSimpleName()).append(" {");
        boolean first = true;
        // Subclass fields come first, then each superclass in turn; the walk stops before Object.
        for (Class<?> type = aObject.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static and synthetic fields are left out, such as an inner class's hidden
                // reference to its outer instance.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                // setAccessible lets private fields be read; if reading still fails, the value
                // shows as "?".
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(aObject);
                } catch (IllegalAccessException e) {
                    value = "?";
                }
                if (!first) {
                    result.append(", ");
                }
                first = false;
                result.append(field.getName()).append('=').append(valueToString(value));
            }
        }
        return result.append('}').toString();
    }

    private static String valueToString(Object value) {
        // Works for primitive arrays too, through java.lang.reflect.Array, and recurses into
        // nested ones: int[][] {{1,2},{3}} becomes "[[1, 2], [3]]".
        if (value != null && value.getClass().isArray()) {
            StringBuilder builder = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(valueToString(Array.get(value, i)));
            }
            return builder.append(']').toString();
        }
        // String.valueOf turns null into "null".
        return String.valueOf(value);
    }
}
