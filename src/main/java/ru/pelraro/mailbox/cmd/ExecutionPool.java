/*
 * Runtime-retained, inherited type annotation naming which executor pool a command class runs on;
 * Command.getExecutionPool reads it by reflection, so subclasses get their parent's choice unless
 * they set their own.
 */
package ru.pelraro.mailbox.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation provides info about executor for command
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ExecutionPool {
    Pool pool();

    /**
     * Executor Pools
     */
    public enum Pool {
        NETWORK, DATABASE, SYNC, ADVERTISING, SIMULTANEOUS_CMD
    }
}
