/*
 * Builds a Context whose resources use a chosen language, and also makes that locale the process
 * default. createLocalizedContext compares the requested language with the current configuration
 * locale, derives the target Locale from the language string, and writes it into the configuration
 * with the setter that suits the API level. It then wraps the context returned by
 * createConfigurationContext.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static Locale getLocale(Configuration config) {
        return config.locale;
    }

    public static Locale getLegacyLocale(Configuration config) {
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static void setSystemLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    public static void setLegacyLocale(Configuration config, Locale locale) {
        config.locale = locale;
    }

    public static ContextWrapper createLocalizedContext(Context context, String language) {

        Configuration config = context.getResources().getConfiguration();
        Locale currentSysLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            currentSysLocale = getLocale(config);
        } else {
            currentSysLocale = getLegacyLocale(config);
        }

        // language must not be null. An empty language, or the current language, leaves the locale
        // as it is, except in the sr and zh cases below.
        if (language.equals("") || currentSysLocale.getLanguage().equals(language)) {
            if (language.equals("sr") && currentSysLocale.getLanguage().equals("sr")) {
                // Locale.toString joins the parts with underscores, so more than two parts means a
                // variant or script is present. For example, sr_RS_#Latn has three parts and is
                // replaced by sr_RS.
                if (currentSysLocale.toString().split("_").length > 2) {
                    Locale locale = new Locale("sr", "RS");
                    Locale.setDefault(locale);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                        setLegacyLocale(config, locale);
                    } else {
                        setSystemLocale(config, locale);
                    }
                    context = context.createConfigurationContext(config);
                }
            } else if(language.equals("zh") && currentSysLocale.getLanguage().equals("zh")) {
                // The same rule applies to Chinese: a current zh locale with a variant or script,
                // such as zh_TW_#Hant, becomes zh_CN.
                if (currentSysLocale.toString().split("_").length > 2) {
                    Locale locale = new Locale("zh", "CN");
                    Locale.setDefault(locale);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                        setLegacyLocale(config, locale);
                    } else {
                        setSystemLocale(config, locale);
                    }
                    context = context.createConfigurationContext(config);
                }
            }
        } else {
            Locale locale;
            // Splits at the first hyphen into language and country, so pt-BR becomes language pt
            // with country BR; codes containing zh skip this branch and are handled next.
            if(language.contains("-") && !language.contains("zh")){
                int indexVal = language.indexOf("-");
                locale = new Locale(language.substring(0, indexVal), language.substring(indexVal+1));
            } else if (language.contains("zh")) {
                // Exactly zh selects Simplified Chinese; any other code containing zh, such as
                // zh-TW, selects Traditional Chinese.
                if (language.equals("zh")){
                    locale = Locale.SIMPLIFIED_CHINESE;
                } else {
                    locale = Locale.TRADITIONAL_CHINESE;
                }
            } else {
                locale = new Locale(language);
            }
            // Changes the default locale for the whole process, not just for the returned context.
            Locale.setDefault(locale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                setSystemLocale(config, locale);
            } else {
                setLegacyLocale(config, locale);
            }
            context = context.createConfigurationContext(config);
        }
        // When no branch creates a new configuration context, the original context is wrapped
        // unchanged.
        return new LocaleContextWrapper(context);
    }
}
