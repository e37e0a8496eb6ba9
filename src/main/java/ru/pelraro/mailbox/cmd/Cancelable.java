package ru.pelraro.mailbox.cmd;

/**
 * Something whose work can be called off.
 */
public interface Cancelable {
    void cancel();
}
