/*
 * Supplies a base URL builder, a user agent and extra request query parameters.
 */
package ru.pelraro;

import android.net.Uri;

public interface HostProvider {

	Uri.Builder getUrlBuilder();

	String getUserAgent();

	void getPlatformSpecificParams(Uri.Builder result);

}
