package ru.pelraro.registration.request;

/**
 * Visits the requests of a RegistrationByPhoneCmd group: the confirmation and the session cookie.
 */
public interface RegistrationVisitor {
    void visit(RegConfirmCmd cmd);

    void visit(CookieRequest cmd);
}
