/*
 * Constants in blank-line-separated groups, a lookup by name, and four int block codes held as
 * static fields.
 */
package ru.pelraro.calendar.enums;

public enum EntityType {
    EVENT,
    TODO,

    TITLE,
    DESCRIPTION,
    EVENT_FULLDAY,
    SETTINGS,
    SYNC,
    EXIT,
    FEEDBACK,
    HELP,

    CALENDAR,
    NOTIFICATION,

    DEFAULT;

    /**
     * Matches on toString(), which is the declared name here. An unknown type returns null, and so
     * does a null type, because equals(null) is false.
     */
    public static EntityType findTypeByName(String type) {
        EntityType entityType = null;
        for (EntityType entity : EntityType.values()) {
            if (entity.toString().equals(type)) {
                entityType = entity;
                break;
            }
        }
        return entityType;
    }

    /**
     * The values do not follow declaration order: NORMAL is 0, EXPIRED 1, UNSORTED 2, COMPLETED 3.
     */
    public static final int BLOCK_EXPIRED = 1;
    public static final int BLOCK_NORMAL = 0;
    public static final int BLOCK_UNSORTED = 2;
    public static final int BLOCK_COMPLETED = 3;
}
