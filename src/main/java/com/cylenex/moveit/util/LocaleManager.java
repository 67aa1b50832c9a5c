/*
 * Builds a context whose resources and layout direction follow the saved language, so only code
 * using the returned context sees it; it also sets the JVM default locale to that language-only
 * locale, which Locale.getDefault() returns elsewhere from then on.
 */
package com.cylenex.moveit.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleManager {

    /**
     * Returns a context whose resources use the language saved in SharedPreferencesUtils.
     */
    public static Context setLocale(Context context) {
        Locale locale = new Locale(SharedPreferencesUtils.getLanguage(context));
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }
}
