/*
 * Callback for a tap on a mail service entry, giving the service and its list position.
 */
package ru.pelraro.auth;

public interface EmailServiceChooserCallback {
    void onServiceClick(EmailServiceResources.MailServiceResources service, int position);
}
