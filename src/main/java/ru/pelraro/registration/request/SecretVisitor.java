package ru.pelraro.registration.request;

/**
 * Visits the requests of a SecretRegistrationCmd group: sign-up with a secret question, the
 * captcha check and the session cookie.
 */
public interface SecretVisitor {
    void visit(RegQstCmd cmd);

    void visit(CheckCaptchaCmd cmd);

    void visit(CookieRequest cmd);
}
