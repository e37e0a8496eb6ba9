package ru.pelraro.registration.ui;

import android.content.Context;

import java.util.List;

import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.request.MailServerParametersRequest;

/**
 * Text for a refused set of mail server settings; null when there is none for the code.
 */
public class UnknowDomainRequestErrors {

    private UnknowDomainRequestErrors() {
    }

    public static String getErrorMessage(Context context, int code, String message,
                                         List<MailServerParametersRequest.ENUM_INVALID_FIELD> invalidFields) {
        switch (code) {
            case 400:
                return context.getString(R.string.error_code_unknow_domain_400);
            case 429:
                return context.getString(R.string.error_code_unknow_domain_429);
            default:
                return null;
        }
    }
}
