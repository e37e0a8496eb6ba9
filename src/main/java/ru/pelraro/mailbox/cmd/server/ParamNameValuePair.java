/*
 * A name-value pair with an element index, so that repeated names from a collection parameter stay
 * distinct. Equality, hashing and ordering use the name and index, never the value.
 */
package ru.pelraro.mailbox.cmd.server;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ParamNameValuePair extends BasicNameValuePair implements Comparable<NameValuePair> {
    private int mIndex;

    public ParamNameValuePair(String name, String value, int index) {
        this(name, value);
        mIndex = index;
    }

    public ParamNameValuePair(String name, String value) {
        super(name, value);
    }

    /**
     * Equal only to a ParamNameValuePair with the same name and index; a plain NameValuePair with
     * the same name is never equal.
     */
    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;
        if (object != null) {
            if (this == object){
                isEqual = true;
            } else if (object instanceof NameValuePair){
                NameValuePair that = (NameValuePair) object;
                boolean equals = getName().equals(that.getName());
                if (equals && that instanceof ParamNameValuePair){
                    isEqual = mIndex == ((ParamNameValuePair)that).getIndex();
                }
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Mixes the name and index to match equals, so ("ids","5",0) and ("ids","9",0) share a
        // hash.
        int result = getName().hashCode();
        result = 31 * result + mIndex;
        return result;
    }

    @Override
    public String toString() {
        return getName() + "=" + getValue();
    }

    @Override
    public int compareTo(NameValuePair another) {
        // Orders by name, then by index among pairs of the same name, so ("ids",0) sorts before
        // ("ids",1).
        int result = getName().compareTo(another.getName());
        if (result ==0 && another instanceof ParamNameValuePair){
            result = mIndex - ((ParamNameValuePair)another).getIndex();
        }
        return result;
    }

    public int getIndex() {
        return mIndex;
    }
}
