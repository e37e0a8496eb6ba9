/*
 * A request type that accepts a SignupVisitor, whose overloads cover RegCheckCmd and
 * CookieRequest.
 */
package ru.pelraro.registration.request;

public interface SignupExecution {
    void onExecuteCommand(SignupVisitor visitor);
}
