package ru.pelraro.registration.request;

/**
 * Visits the requests of a RegistrationCmd group: the sign-up request and the SMS token request.
 */
public interface Visitor {
    void visit(RegCodeCmd cmd);

    void visit(RegTokenCmd cmd);
}
