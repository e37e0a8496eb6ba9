/*
 * Immutable holder that pairs a login with the Authorization annotation describing its api, both
 * stored as passed.
 */
package ru.pelraro.mailbox.cmd.server;

public class BadSessionInfo {

    private final String login;
    private final Authorization authInfo;

    public BadSessionInfo(String login, Authorization authInfo) {
        this.login = login;
        this.authInfo = authInfo;
    }

    public Authorization getAuthorization() {
        return authInfo;
    }

    public String getLogin() {
        return login;
    }
}
