package com.seldevia.wcm.pb.transformation.filter;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/**
 * The localization filters the blueprint components are read through (LocalizedFilePersistence runs the plain
 * filter, then the unicode one): msgbeg_KEY_msgend becomes the bundle's string for the locale,
 * umsgbeg_KEY_umsgend the string as \\uXXXX escapes; a key or bundle that is missing leaves the key.
 */
public class LocalizationFilterTest
{
    private static final String BUNDLE = "com.seldevia.wcm.pb.transformation.filter.FilterTestProp";

    @Test
    public void replacesMarkedKeysWithTheLocalesStrings()
    {
        // NO_SUCH_KEY has no entry and turns into the bare key. msgbeg_lower_msgend is not
        // replaced at all, markers included.
        String component = "<h1>msgbeg_TITLE_msgend</h1><p>msgbeg_NO_SUCH_KEY_msgend msgbeg_lower_msgend</p>"
                + "<script>var t='umsgbeg_TITLE_umsgend';</script>";

        // Same order as LocalizedFilePersistence: plain keys first, then the unicode ones.
        String french = new UnicodeLocalizationFilter(BUNDLE, Locale.FRENCH).filter(
                new LocalizationFilter(BUNDLE, Locale.FRENCH).filter(component));
        String english = new LocalizationFilter(BUNDLE, Locale.ENGLISH).filter(component);

        assertEquals("<h1>Recherche</h1><p>NO_SUCH_KEY msgbeg_lower_msgend</p>"
                + "<script>var t='\\u0052\\u0065\\u0063\\u0068\\u0065\\u0072\\u0063\\u0068\\u0065';</script>", french);
        // The plain filter alone leaves umsgbeg markers untouched.
        assertEquals("<h1>Search</h1><p>NO_SUCH_KEY msgbeg_lower_msgend</p><script>var t='umsgbeg_TITLE_umsgend';</script>",
                english);
    }

    @Test
    public void missingBundleLeavesTheKeys()
    {
        String filtered = new LocalizationFilter("com.seldevia.wcm.pb.NoSuchBundle", Locale.ENGLISH)
                .filter("<b>msgbeg_TITLE_msgend</b>");

        assertEquals("<b>TITLE</b>", filtered);
    }
}
