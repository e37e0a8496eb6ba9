/*
 * Callback for sending mail server settings: success carries no data, and failure gets the status
 * code, the login and the invalid fields.
 */
package ru.pelraro.auth;

import java.util.List;

import ru.pelraro.auth.request.MailServerParametersRequest;

public interface OnSendMailServerSettingsComplete {

	void onSendMailServerSettingsSuccess();
	
	void onSendMailServerSettingsFail(int statusCode, String login, List<MailServerParametersRequest.ENUM_INVALID_FIELD> invalidFields);
}
