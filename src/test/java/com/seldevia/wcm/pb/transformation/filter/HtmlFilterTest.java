package com.seldevia.wcm.pb.transformation.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The HTML filter the page builder puts on an HTML component before it goes into a page: the head section and any
 * remaining html, head or body tag are commented out, the rest is kept.
 */
public class HtmlFilterTest
{
    @Test
    public void commentsOutHeadSectionAndPageTags()
    {
        // The input has mixed-case tags and a space in "</head >". The header and thead tags share
        // the "head" prefix and must survive.
        String html = "<HTML>\n<Head>\n<title>t</title>\n<script>x()</script>\n</head >\n<body class=\"b\">\n<header>h</header><table><thead></thead></table><p>text</p>\n</BODY></html>";

        String filtered = new HtmlFilter().filter(html);

        // The double space inside each marker is part of the filter's output. Newlines between
        // tags are kept.
        assertEquals("<!-- single tag (html, head or body)  disabled here -->\n"
                + "<!-- head section disabled here -->\n"
                + "<!-- single tag (html, head or body)  disabled here -->\n<header>h</header><table><thead></thead></table><p>text</p>\n"
                + "<!-- single tag (html, head or body)  disabled here -->"
                + "<!-- single tag (html, head or body)  disabled here -->", filtered);
    }
}
