package com.seldevia.wcm;

import com.seldevia.wcm.servermethod.WcmServerMethodAppContext;

/**
 **************************************************************************************************
 * Opens a new docbase of the stand-in repository for a test: the project's schema script, then the
 * example scripts named, run when the docbase is first opened (dfc.docbase.init), and gives an
 * application context on it the way the server methods get theirs.
 **************************************************************************************************
 */
public final class TestDocbase
{
    /** The project's schema script. */
    public static final String SCHEMA = "003_seldevia/src/main/resources/wcm_schema.dql";

    /** The docbase owner of the stand-in (a superuser). */
    public static final String OWNER = "dmadmin";

    /**
     * Combined with System.nanoTime, this counter keeps docbase names distinct within a JVM and
     * across runs.
     */
    private static int s_count = 0;

    private TestDocbase()
    {
    }

    /**
     * Creates a new docbase from the schema and the given scripts (paths from the project root).
     *
     * @return the new docbase's name
     */
    public static synchronized String create(String... scripts)
    {
        StringBuilder init = new StringBuilder(SCHEMA);
        for (String script : scripts)
        {
            init.append(',').append(script);
        }
        // The property is global and holds only the last create's scripts. A docbase must
        // therefore be opened before the next create replaces them.
        System.setProperty("dfc.docbase.init", init.toString());
        // For example, the first call gives test1_ followed by the current nanoTime.
        return "test" + (++s_count) + "_" + System.nanoTime();
    }

    /**
     * @return an application context of the owner on a new docbase made from the schema and the scripts
     */
    public static IWcmAppContext open(String... scripts)
    {
        // Opens as the owner with an empty password.
        return WcmServerMethodAppContext.getAppContext(create(scripts), OWNER, "");
    }
}
