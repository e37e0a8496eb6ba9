package ru.pelraro.registration.request;

/**
 * A request of a RegistrationCmd group, handed to the group's Visitor once it has run.
 */
public interface CommandExecution {
    void onExecuteCommand(Visitor visitor);
}
