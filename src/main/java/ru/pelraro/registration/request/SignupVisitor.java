package ru.pelraro.registration.request;

/**
 * Visits the requests of a SignUpWithCookie group: the code check and the session cookie.
 */
public interface SignupVisitor {
    void visit(RegCheckCmd cmd);

    void visit(CookieRequest cmd);
}
