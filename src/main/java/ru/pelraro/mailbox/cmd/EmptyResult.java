package ru.pelraro.mailbox.cmd;

/**
 * Result type of a command that hands back nothing.
 */
public final class EmptyResult {
}
