/*
 * Describes how a field becomes request parameters: its name, HTTP placement, getter access and
 * expansion type. Type turns a field value into name-value pairs: STRING gives one pair,
 * COLLECTION gives one indexed pair per element, and COMPLEX_OBJECT gives whatever a
 * ServerParamsFactory produces.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Param {
    String name() default "";

    HttpMethod method() default HttpMethod.GET;

    Type type() default Type.STRING;

    boolean useGetter() default false;

    String getterName() default "";

    enum Type {
        STRING {
            @Override
            public List<NameValuePair> parse(String name, Object value) {
                List<NameValuePair> pairs = new ArrayList<>();
                // String.valueOf turns a null value into the text "null".
                pairs.add(new ParamNameValuePair(name, String.valueOf(value)));
                return pairs;
            }
        },
        COLLECTION {
            @Override
            public List<NameValuePair> parse(String name, Object value) {
                // The value must be an array or a Collection, or the cast fails. For name "ids"
                // and int[]{5, 7} the result is ("ids","5",0) and ("ids","7",1).
                return value.getClass().isArray() ? arrayToPairsList(name, value) : collectionToPairsList(name, (Collection<?>) value);
            }


            private List<NameValuePair> arrayToPairsList(String name, Object array){
                List<NameValuePair> pairs = new ArrayList<>();
                // java.lang.reflect.Array handles primitive arrays as well, boxing each element
                // before String.valueOf.
                int length = Array.getLength(array);
                for (int i = 0; i < length; i++) {
                    String val = String.valueOf(Array.get(array, i));
                    pairs.add(new ParamNameValuePair(name, val, i));
                }
                return pairs;
            }

            private List<NameValuePair> collectionToPairsList(String name, Collection<?> values) {
                List<NameValuePair> pairs = new ArrayList<>();
                int i = 0;
                for (Object val : values) {
                    pairs.add(new ParamNameValuePair(name, String.valueOf(val), i++));
                }
                return pairs;
            }
        },
        COMPLEX_OBJECT {
            @Override
            List<NameValuePair> parse(String name, Object value) {
                List<NameValuePair> allParams = new ArrayList<>();
                // The field name is ignored; any value that is not a ServerParamsFactory
                // contributes no pairs.
                if (value instanceof ServerParamsFactory) {
                    ServerParamsFactory creator = (ServerParamsFactory) value;
                    allParams.addAll(creator.createParams());
                }
                return allParams;
            }
        };

        abstract List<NameValuePair> parse(String name, Object value);

    }

}
