/*
 * Contract for request URLs: a base URI builder, platform parameters, signing through a
 * SignCreator string, and a user agent.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

public interface HostProvider {

    void getPlatformSpecificParams(Uri.Builder urlBuilder);

    interface SignCreator {
        String create();
    }

    public Uri.Builder getUrlBuilder();

    public void sign(final Uri.Builder builder, final SignCreator creator);

    public String getUserAgent();

}
