/*
 * Carries the login, authorization info and auth token reported when a request lacks valid
 * authorization.
 */
package ru.pelraro.mailbox.cmd.server;

public class NoAuthInfo extends BadSessionInfo {

	private final String authToken;

	public NoAuthInfo(final String login, final Authorization authInfo, final String authToken) {
		super(login, authInfo);
		this.authToken = authToken;
	}

	public String getAuthToken() {
		return authToken;
	}

}
