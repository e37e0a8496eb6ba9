/*
 * Replacement for com.seppius.i18n.plurals.PluralResources (not served): gives quantity strings
 * through the platform's own plural rules, Resources.getQuantityString, for the resources it wraps.
 */
package com.seppius.i18n.plurals;

import android.content.res.Resources;

public class PluralResources {

    private final Resources mResources;

    public PluralResources(Resources resources) throws SecurityException, NoSuchMethodException {
        mResources = resources;
    }

    public String getQuantityString(int id, int quantity) throws Resources.NotFoundException {
        return mResources.getQuantityString(id, quantity);
    }

    public String getQuantityString(int id, int quantity, Object... formatArgs) throws Resources.NotFoundException {
        return mResources.getQuantityString(id, quantity, formatArgs);
    }
}
