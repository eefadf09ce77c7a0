package com.seldevia.wcm;

import static org.junit.Assert.assertEquals;

import com.seldevia.fc.common.IDfList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The locales of the repository (wcm_locale under /WebPublisher Configuration/Locales): a locale's fallback chain,
 * the locales that fall back to one, display names and the default locale.
 */
public class WcmLocaleUtilTest
{
    private static IWcmAppContext s_context;

    @BeforeClass
    public static void openDocbase()
    {
        // Shared for the class: the tests only read locales.
        s_context = TestDocbase.open("example/libraries.dql");
    }

    /**
     * Joins the list with commas, so an empty list gives "", which several assertions expect.
     */
    private static String text(IDfList list) throws Exception
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
        {
            text.append(i == 0 ? "" : ",").append(list.getString(i));
        }
        return text.toString();
    }

    /** fr_CA falls back to fr_FR, which falls back to en_US. */
    @Test
    public void fallbackChainsBothWays() throws Exception
    {
        // A chain starts with the locale itself and ends at the locale with no fallback.
        assertEquals("fr_CA,fr_FR,en_US", text(WcmLocaleUtil.getFallbackLocaleChainCodeList(s_context, "fr_CA")));
        assertEquals("en_US", text(WcmLocaleUtil.getFallbackLocaleChainCodeList(s_context, "en_US")));
        // An empty code gives an empty chain rather than the default locale.
        assertEquals("", text(WcmLocaleUtil.getFallbackLocaleChainCodeList(s_context, "")));
        // the locales whose chain holds a locale (ordered by title)
        assertEquals("fr_CA,fr_FR", text(WcmLocaleUtil.getLeftRelatedList(s_context, "en_US")));
        // Indirect fallbacks count too: en_US lists fr_CA through fr_FR, while fr_FR lists only
        // fr_CA.
        assertEquals("fr_CA", text(WcmLocaleUtil.getLeftRelatedList(s_context, "fr_FR")));
        assertEquals("", text(WcmLocaleUtil.getLeftRelatedList(s_context, "de_DE")));
    }

    @Test
    public void displayNamesAndDefaultLocale() throws Exception
    {
        assertEquals("French (Canada)", WcmLocaleUtil.getLocaleDisplayName(s_context, "fr_CA", false));
        // without a title: the language and the country code
        assertEquals("German (DE)", WcmLocaleUtil.getLocaleDisplayName(s_context, "de_DE", false));
        // A code that is no locale of the repository is shown as given.
        assertEquals("xx_YY", WcmLocaleUtil.getLocaleDisplayName(s_context, "xx_YY", false));
        assertEquals("", WcmLocaleUtil.getLocaleDisplayName(s_context, "", false));
        // With the flag true, a blank code gives the display name of the default locale, en_US.
        assertEquals("English (United States)", WcmLocaleUtil.getLocaleDisplayName(s_context, " ", true));
        assertEquals("en_US", WcmLocaleUtil.getDefaultLocaleCode(s_context));
    }
}
