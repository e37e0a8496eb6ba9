package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Future;

/**
 * Runs one command on an executor (see ExecutionPool) and hands back its future result.
 */
public interface SingleCommandExecutor {
    <V> Future<V> execute(Command<?, V> command);
}
