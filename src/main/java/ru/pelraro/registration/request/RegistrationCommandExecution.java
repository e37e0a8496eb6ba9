/*
 * A request type that accepts a RegistrationVisitor, whose overloads cover RegConfirmCmd and
 * CookieRequest.
 */
package ru.pelraro.registration.request;

public interface RegistrationCommandExecution {
    void onExecuteCommand(RegistrationVisitor visitor);
}
