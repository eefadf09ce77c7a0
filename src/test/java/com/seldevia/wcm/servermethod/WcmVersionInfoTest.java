package com.seldevia.wcm.servermethod;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.Test;

/**
 * WcmVersionInfo: the method server's execute writes the WCM version (the wcm-version setting when the jar
 * names none) to the method's output; main prints it.
 */
public class WcmVersionInfoTest
{
    @Test
    public void executeAndMainGiveTheVersion() throws Exception
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // With no arguments, the version comes from the wcm-version setting, as the jar names
        // none.
        new WcmVersionInfo().execute(new HashMap(), output);
        assertEquals("6.0", output.toString("UTF-8"));

        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is swapped so main's output can be read back, then restored in finally even
        // if main throws.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try
        {
            WcmVersionInfo.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        // The trim drops the line separator that main prints.
        assertEquals("Wcm Version= 6.0", buffer.toString("UTF-8").trim());
    }
}
