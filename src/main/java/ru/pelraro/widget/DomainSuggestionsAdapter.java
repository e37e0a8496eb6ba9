/*
 * Builds the dropdown list of full addresses for a typed login, one entry per domain, and shows
 * them with the reg_spinner_dropdown layout.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.EmailServiceResources;

/**
 * Login completions "login@domain": the service's default domain first, then the other domains
 * of domain_values, then the "other domain" entry.
 */
public class DomainSuggestionsAdapter extends ArrayAdapter<String> {

    public DomainSuggestionsAdapter(Context context, String potentialLogin,
            EmailServiceResources.MailServiceResources service) {
        super(context, R.layout.reg_spinner_dropdown, R.id.text, getSuggestions(context, potentialLogin, service));
    }

    private static List<String> getSuggestions(Context context, String login,
            EmailServiceResources.MailServiceResources service) {
        List<String> suggestions = new ArrayList<String>();
        String defaultDomain = service.getDefaultDomain();
        // A null default domain adds no leading entry; after it, every domain_values entry is
        // listed in resource order.
        if (defaultDomain != null) {
            suggestions.add(login + defaultDomain);
        }
        for (String domain : context.getResources().getStringArray(R.array.domain_values)) {
            // Skips the default domain so it appears only once: with default "@d" and values "@d",
            // "@e", the list is login+"@d", then login+"@e".
            if (!domain.equals(defaultDomain)) {
                suggestions.add(login + domain);
            }
        }
        // Only this entry gets an "@" added; the domains above are appended as they stand.
        suggestions.add(login + "@" + context.getString(R.string.other_domain));
        return suggestions;
    }
}
