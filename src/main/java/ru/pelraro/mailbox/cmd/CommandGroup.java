package ru.pelraro.mailbox.cmd;

/**
 * A command made of other commands; SimultaneousCommandGroup runs one of these inline on its own
 * worker thread instead of submitting it again.
 */
public abstract class CommandGroup<P, V> extends Command<P, V> {

    public CommandGroup(P params) {
        super(params);
    }
}
