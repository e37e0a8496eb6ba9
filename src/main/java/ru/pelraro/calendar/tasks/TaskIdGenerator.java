/*
 * Singleton that issues task ids from the current wall-clock milliseconds, so two calls in the
 * same millisecond return equal ids.
 */
package ru.pelraro.calendar.tasks;

public final class TaskIdGenerator {

    private static final TaskIdGenerator sInstance = new TaskIdGenerator();

    public static TaskIdGenerator getInstance() {
        return sInstance;
    }

    private TaskIdGenerator() {}

    public final long generate() {
        return System.currentTimeMillis();
    }

}
