/*
 * Drives the XML update service end to end through one helper. It wraps instruction elements in a
 * single root, turns them into a transformation, runs that over a small document and compares the
 * output after its XML declaration is cut off. Steps run in the order their instructions appear,
 * so later instructions see the changes made by earlier ones. The log gets one line per
 * instruction. A null log is accepted, and an unknown instruction name must raise a SAXException.
 */
package com.seldevia.wcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.SAXException;

import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.services.xmlupdate.instruction.logging.XslLogFactory;
import com.seldevia.wcm.services.xmlupdate.transform.TransformationStep;

/**
 * The XML update service: an instructions document turned into XSLT steps that update an XML file
 * one after the other and log each change.
 */
public class WcmXMLUpdateServiceTest
{
    /**
     * Set once in openDocbase before any test runs and shared by all of them.
     */
    private static IWcmXMLUpdateService s_service;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_service = (IWcmXMLUpdateService) TestDocbase.open().getService(IWcmXMLUpdateService.class.getName());
    }

    /**
     * Wraps the instructions in an instructions root, builds the steps, runs them over xml in
     * UTF-8 and returns the output after the first "?>", so "<?xml version=...?><doc/>" gives
     * "<doc/>"; log may be null.
     */
    private static String update(String instructions, String xml, StringBuffer log) throws Exception
    {
        Transformation steps = s_service.configureTransformation(
            new ByteArrayInputStream(("<instructions>" + instructions + "</instructions>").getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s_service.transformXML(steps, new ByteArrayInputStream(xml.getBytes("UTF-8")), out, log);
        String result = out.toString("UTF-8");
        return result.substring(result.indexOf("?>") + 2);
    }

    @Test
    public void updatesTheXmlStepByStepAndLogsEachChange() throws Exception
    {
        StringBuffer log = new StringBuffer();
        // The attribute update runs before the rename, so it still finds /doc/item. Deleting old
        // leaves added directly after entry, because the inserted element went after old.
        String out = update("<update-attribute-value><path>/doc/item</path><nodename>state</nodename><value>done</value></update-attribute-value>"
            + "<insert-element><path>/doc</path><nodename>added</nodename><value>new</value></insert-element>"
            + "<rename-element><path>/doc</path><nodename>item</nodename><new-nodename>entry</new-nodename></rename-element>"
            + "<delete-element><path>/doc</path><nodename>old</nodename></delete-element>",
            "<doc><item state='open'>x</item><old/></doc>", log);

        assertEquals("<doc><entry state=\"done\">x</entry><added>new</added></doc>", out);
        // Each line break in the log, with the whitespace around it, becomes "|", so all four
        // entries are checked in instruction order as one string.
        assertEquals("Attribute \"/doc/item/@state\" has been updated with value \"done\"|"
            + "Element \"/doc/added\" with value \"new\" has  been created|"
            + "Element \"/doc/item\" has been renamed to \"entry\"|"
            + "Element \"/doc/old\" has been removed", log.toString().trim().replaceAll("\\s*\n\\s*", "|"));
    }

    @Test
    public void eachKindOfInstructionChangesTheNodeItNames() throws Exception
    {
        StringBuffer log = new StringBuffer();
        // Order matters here: title is set to T2 before copy-attribute-value and append-element
        // read /doc/title, so both see T2, not T1.
        String out = update("<insert-attribute><path>/doc/item</path><nodename>lang</nodename><value>en</value></insert-attribute>"
            + "<delete-attribute><path>/doc/item</path><nodename>gone</nodename></delete-attribute>"
            + "<rename-attribute><path>/doc/item</path><nodename>state</nodename><new-nodename>status</new-nodename></rename-attribute>"
            + "<update-element-value><path>/doc</path><nodename>title</nodename><value>T2</value></update-element-value>"
            + "<update-element-value><path>/doc</path><nodename>empty</nodename><value>E</value></update-element-value>"
            + "<copy-attribute-value><path>/doc/item</path><nodename>copy</nodename><value-source>/doc/title</value-source></copy-attribute-value>"
            + "<copy-element-structure><path>/doc</path><nodename>target</nodename><value-source>/doc/src</value-source></copy-element-structure>"
            + "<append-element><path>/doc</path><nodename>box</nodename><value-source>/doc/title</value-source></append-element>",
            "<doc><item state='open' gone='1' copy='old'>x</item><title>T1</title><empty/>"
                + "<src><a>1</a></src><target><b/></target><box><c/></box></doc>", log);

        // Only the item start tag is cut out and checked with contains, so the order in which its
        // attributes are written does not matter.
        String item = out.substring(out.indexOf("<item"), out.indexOf(">x</item>"));
        assertTrue(item, item.contains(" lang=\"en\"") && item.contains(" status=\"open\"") && item.contains(" copy=\"T2\""));
        assertFalse(item, item.contains("gone=") || item.contains("state="));
        // copy-element-structure replaces target with a copy of src, which therefore appears
        // twice. append-element adds the title after box's existing child c.
        assertTrue(out, out.endsWith(">x</item><title>T2</title><empty>E</empty><src><a>1</a></src><src><a>1</a></src><box><c/><title>T2</title></box></doc>"));
        // One log line per instruction, eight in all.
        assertEquals(8, log.toString().trim().split("\n").length);
        assertTrue(log.toString(), log.toString().contains("Element \"title/doc\" has been updated with value \"T2\""));
    }

    @Test
    public void valuesWithAnAmpersandOrLessThanAreWrittenAsText() throws Exception
    {
        // The entities are read as R&D, a<b and x & y, and must come back escaped in the written
        // output.
        String out = update("<update-attribute-value><path>/doc/item</path><nodename>state</nodename><value>R&amp;D</value></update-attribute-value>"
            + "<insert-attribute><path>/doc/item</path><nodename>rule</nodename><value>a&lt;b</value></insert-attribute>"
            + "<insert-element><path>/doc</path><nodename>added</nodename><value>x &amp; y</value></insert-element>",
            "<doc><item state='open'>x</item></doc>", new StringBuffer());
        assertTrue(out, out.contains(" state=\"R&amp;D\"") && out.contains(" rule=\"a&lt;b\""));
        assertTrue(out, out.endsWith("<added>x &amp; y</added></doc>"));
    }

    @Test
    public void releasesTheLoggerOfAStepOnceItHasRun() throws Exception
    {
        Transformation steps = s_service.configureTransformation(new ByteArrayInputStream(
            "<instructions><delete-element><path>/doc</path><nodename>old</nodename></delete-element></instructions>".getBytes("UTF-8")));
        s_service.transformXML(steps, new ByteArrayInputStream("<doc><old/></doc>".getBytes("UTF-8")), new ByteArrayOutputStream(), null);
        // loggerId is the transformer parameter under which the step's logger is registered; once
        // transformXML has returned, the factory must no longer hold a logger for it.
        Object loggerId = ((TransformationStep) steps.getSteps().next()).getTransformer().getParameter("loggerId");
        assertNull(XslLogFactory.getLogger((String) loggerId));
    }

    @Test
    public void refusesAnUnknownInstruction() throws Exception
    {
        try
        {
            // The unknown element must make the helper throw, with the element's name in the
            // message; reaching fail() means nothing was thrown.
            update("<move-element><path>/doc</path></move-element>", "<doc/>", null);
            fail();
        }
        catch (SAXException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("move-element"));
        }
    }
}
