package com.seldevia.wcm.pb.xslt;

import static org.junit.Assert.assertEquals;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.seldevia.wcm.TestDocbase;

/**
 * A page builder stylesheet's search: the query definition's results, each written through the stylesheet's
 * template, whose {$attribute} expressions take the result's values, {name} ones the stylesheet's values, and whose
 * other text stays as it is.
 */
public class QueryProcessorTest
{
    @Test
    public void writesEachResultThroughTheTemplateKeepingItsText() throws Exception
    {
        QueryProcessor processor = new QueryProcessor(TestDocbase.open("example/libraries.dql"));
        processor.addArgValue("site", "Jo's");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element item = doc.createElement("li");
        item.appendChild(doc.createTextNode("{site}: Don't miss {$object_name} {"));
        String results = processor.search("<query type='dm_document'><location path='/Library Examples'/>"
            + "<attr name='object_name' op='=' value='common.xsl'/></query>", null, null, item);
        assertEquals("<li>Jo's: Don't miss common.xsl {</li>", results.trim());
    }
}
