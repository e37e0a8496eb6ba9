package ru.pelraro.mailbox.cmd;

/**
 * Implements this callback to get notification when command in SimultaneousCommandGroup completed
 */
public interface SingleCommandCallback {
    <T> void onSingleComplete(Command<?, T> singleCmd, T result);
}
