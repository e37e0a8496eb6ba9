/*
 * Gives each of six named parts a fixed pair of ints, read by getKey and getValue; some pairs
 * repeat, such as 5 and 7.
 */
package ru.pelraro.calendar.enums;

public enum  TimePart {
    FIRST_LOAD_CONTAINER(5,7),
    SECOND_LOAD_CONTAINER(2,3),
    FIRST_UPDATE_EVENT(5,7),
    SECOND_UPDATE_EVENT(2,1),
    THIRD_UPDATE_EVENT(2,3),
    FOURTH_UPDATE_EVENT(2,6);

    private int mKey;
    private int mValue;

    TimePart(int key, int value){
        mKey = key;
        mValue = value;
    }

    public int getKey(){
        return mKey;
    }

    public int getValue(){
        return mValue;
    }
}
