/*
 * Immutable pairing of a string with a Value tag that marks it as a header or as default text;
 * both are fixed at construction.
 */
package ru.pelraro.calendar.entities;

public class ValuableString {

    public enum Value {
        HEADER,
        DEFAULT_TEXT
    }

    private final String mString;
    private final Value mValue;

    public ValuableString(String string, Value value) {
        this.mString = string;
        this.mValue = value;
    }

    public String getString() {
        return mString;
    }

    public Value getValue() {
        return mValue;
    }
}
