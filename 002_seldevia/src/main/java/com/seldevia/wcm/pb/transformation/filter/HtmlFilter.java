package com.seldevia.wcm.pb.transformation.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b> <u>Invalid and illegale HTML format that breaks DWC Web Page.</u> </b><br>
 * <i> The doucemntum web content managemnt system provides a content guideline to the
 * content authors.   Avoiding using of the invalid or illeageal html formats.  However,
 * it is inevitable that the authors name some of the HTML elements as the content.   For
 * example, a html file can have a html page named "html" or a body could be named "body".
 * </i> Therefore, this class takes some precautious process to avoid this scenario.
 */
public class HtmlFilter implements IContentFilter
{
	/**
	 * Filter the given string and return filtered content.  The head section and the single
	 * html, head and body tags are disabled by replacing them with comments.
	 * @param source.
	 * @return Stringer Filted string
	 */
	public String filter(String  source)
	{
		// head section disabled by replacing it with a comment.
		Matcher patternMatcher = s_headPattern.matcher(source);
		// The whole head section is removed first, so the second pass only sees stray html, head
		// and body tags. Reversing the order would remove the head tags but leave the head content
		// in the page.
		source = patternMatcher.replaceAll("<!-- head section disabled here -->");
		
		// remaining html, head and body tags disabled by replacing them with a comment.
		patternMatcher = s_singleTagPattern.matcher(source); 
		source = patternMatcher.replaceAll("<!-- single tag (html, head or body)  disabled here -->");
		return source;
	}
	
	/**
	 * Def of pattern.
	 */
	private final static String s_headPatternStr  = "<head\\b.*?head\\s*?>";
	/**
	 * DOTALL lets the lazy match span lines; it stops at the first "head>" after the opening tag,
	 * normally "</head>".
	 */
	private final static Pattern s_headPattern = Pattern.compile(s_headPatternStr, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private final static String s_singleTagPatternStr  = "</?(html|head|body)\\b[^>]*?>";
	/**
	 * The \b keeps tags such as <header> from matching.
	 */
	private final static Pattern s_singleTagPattern = Pattern.compile(s_singleTagPatternStr, Pattern.CASE_INSENSITIVE);

}
