/*
 * A request type that accepts a SecretVisitor, whose overloads cover RegQstCmd, CheckCaptchaCmd
 * and CookieRequest.
 */
package ru.pelraro.registration.request;

public interface SecretCommandExecution {
    void onExecuteCommand(SecretVisitor visitor);
}
