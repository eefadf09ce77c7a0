/*
 * Tests of the locale service on a docbase built once per class from the example DQL script. A
 * locale's code is derived from its language and country, its title from its name unless a title
 * is given, and its object lives in the Locales folder under that code. Deleting a locale that is
 * in use moves it to Deleted Locales and points the locales that fell back to it at en_US.
 * Creating the same locale again brings back that same object. An unused locale is destroyed, and
 * duplicates, fallback loops and deleting the default locale are refused with distinct error
 * codes.
 */
package com.seldevia.wcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.type.WcmLocale;

/**
 * The locale service: locales created in, and deleted from, '/WebPublisher Configuration/Locales'.
 */
public class WcmLocaleServiceTest
{
    private static final String LOCALES = "/WebPublisher Configuration/Locales";
    /**
     * The folder that a deleted locale still in use is moved to.
     */
    private static final String DELETED = "/WebPublisher Configuration/Deleted Locales";

    private static IWcmAppContext s_ctx;
    private static IWcmLocaleService s_service;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services-admin.dql");
        s_service = (IWcmLocaleService) s_ctx.getService(IWcmLocaleService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
    }

    private static WcmLocale locale(IDfId id) throws DfException
    {
        return (WcmLocale) s_ctx.getObject(id, s_session);
    }

    @Test
    public void createsALocaleWithItsFallback() throws Exception
    {
        // The country "it" becomes the code it_IT, and with an empty title argument the title is
        // built from the language name and the language code: "Italian (it)". The final flag is
        // false here; the call with true below makes the locale the default.
        IDfId id = s_service.createLocale("it", "Italian", "it", "Italy", "", "en_US", "UTF-8", null, false);
        WcmLocale it = locale(id);
        assertEquals("it_IT", it.getLocaleCode());
        assertEquals("Italian (it)", it.getString("title"));
        assertEquals("en_US", it.getString("fallback_locale"));
        assertEquals(it.getObjectId(), s_session.getObjectByPath(LOCALES + "/it_IT").getObjectId());
    }

    @Test
    public void deletesALocaleInUseIntoDeletedLocalesAndCreatingItAgainBringsItBack() throws Exception
    {
        // fr_FR is used by a document of the example and is the fallback of fr_CA
        IDfId fr = s_session.getObjectByPath(LOCALES + "/fr_FR").getObjectId();
        // The same id is expected in Deleted Locales, because a locale in use is moved there and
        // not destroyed.
        s_service.deleteLocale(fr);
        assertEquals(fr, s_session.getObjectByPath(DELETED + "/fr_FR").getObjectId());
        assertEquals(null, s_session.getObjectByPath(LOCALES + "/fr_FR"));
        // fr_CA no longer falls back to the deleted fr_FR and now falls back to en_US.
        assertEquals("en_US", locale(s_session.getObjectByPath(LOCALES + "/fr_CA").getObjectId()).getString("fallback_locale"));

        // Creating fr_FR again returns the deleted object instead of a new one, gives it the new
        // title, and makes it the default locale because the last flag is true.
        IDfId again = s_service.createLocale("fr", "French", "FR", "France", "Francais", "", "UTF-8", null, true);
        assertEquals(fr, again);
        assertEquals("Francais", locale(fr).getString("title"));
        assertEquals("fr_FR", s_ctx.getConfig(s_session).getDefaultLocaleCode());
    }

    @Test
    public void refusesDuplicatesFallbackLoopsAndTheDefaultLocaleAndDestroysAnUnusedOne() throws Exception
    {
        // 10011: en_US already exists.
        assertRefused(10011, "en", "US", "");
        IDfId es = s_service.createLocale("es", "Spanish", "ES", "Spain", "", "pt_BR", "UTF-8", null, false);
        // es_ES falls back to pt_BR: pt_BR falling back to es_ES would be a loop
        assertRefused(10012, "pt", "BR", "es_ES");
        try
        {
            // The default locale is read here instead of assumed, since the test above may already
            // have made fr_FR the default.
            String defaultCode = s_ctx.getConfig(s_session).getDefaultLocaleCode();
            s_service.deleteLocale(s_session.getObjectByPath(LOCALES + "/" + defaultCode).getObjectId());
            fail("the default locale was deleted");
        }
        catch (DfException e)
        {
            // 10013: the default locale cannot be deleted.
            assertEquals(10013, e.getErrorCode());
        }
        // es_ES is used by nothing, so deleting it destroys it; it is found in neither folder.
        s_service.deleteLocale(es);
        assertEquals(null, s_session.getObjectByPath(DELETED + "/es_ES"));
        assertEquals(null, s_session.getObjectByPath(LOCALES + "/es_ES"));
    }

    private static void assertRefused(int code, String language, String country, String fallback)
    {
        try
        {
            // Only the language, country and fallback vary between the refused calls; the other
            // arguments are fixed placeholder values.
            s_service.createLocale(language, "L", country, "C", "", fallback, "UTF-8", null, false);
            fail("created " + language + "_" + country);
        }
        catch (DfException e)
        {
            assertEquals(code, e.getErrorCode());
        }
    }
}
