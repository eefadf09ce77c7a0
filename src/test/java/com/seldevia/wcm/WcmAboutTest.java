/*
 * Runs WcmAbout.main with standard output sent to a buffer, then checks that the one trimmed line
 * it printed is the expected version text.
 */
package com.seldevia.wcm;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * WcmAbout's main: prints the installed WCM version, the wcm-version setting of WcmApplicationConfig.properties.
 */
public class WcmAboutTest
{
    @Test
    public void printsTheConfiguredVersion() throws Exception
    {
        // The real stream is kept so the finally block restores it even when main throws; without
        // that, later tests would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try
        {
            WcmAbout.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        assertEquals("Trace: 6.0", buffer.toString("UTF-8").trim());
    }
}
