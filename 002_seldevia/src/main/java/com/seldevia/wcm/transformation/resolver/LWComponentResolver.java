package com.seldevia.wcm.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.pb.flex.server.command.UploadDataForPreviewCommand;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.pb.aspect.interfaces.ILocationConvertor;
import com.seldevia.wcm.pb.aspect.interfaces.IWcmPublishingInfo;
import com.seldevia.wcm.pb.transformation.filter.HtmlFilter;
import com.seldevia.wcm.pb.transformation.filter.JavaScriptFilter;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

/*
 * This is a resolver class to handle the LWComponents and its associations.
 */

public class LWComponentResolver extends RepositoryLocationResolver {

	private static final String PREFIX = "lwc-component/";

	private static final String DELIMITER = "3#3";
	private static final String ATT_DELIMITER = "2#2";
	private static final String LWC_DATA_NOT_SPECIFIED = "Data Error";

	/*The main function in this class is the Resolve Function, which receives the string href
	 * which is a 3#3 delimited string of Name2#2<<Value>> parameters and of Entry2#2<<Entry Name>>2#2<<Value>>
	 * or Browse2#2<<Name>>2#2<<Link>> fields.
	 * This function contains logic to process the string href and to call up actionHandler service to give back the html String*/

	public LWComponentResolver(IDfSession session, IWcmAppContext appContext, boolean publish) {
		// With no parent path the slash count is 0, so findRelativePath always yields "./"-rooted
		// paths for this resolver.
		this(session, appContext, null, null, null, publish, null);
	}

	public LWComponentResolver(IDfSession session, IWcmAppContext appContext, ILocationConvertor locationConvertor, String urlPrefix, String parentFilePath, boolean publish, IWcmPublishingInfo svdInfo) {
		super(session, appContext);
		m_session = session;
		m_publish = publish;
		m_locationConvertor = locationConvertor;
		m_urlPrefix = urlPrefix;

		m_wcmPublishingInfo = svdInfo;
		// Must run after m_wcmPublishingInfo is set, because calculateSlashCount reads it to
		// choose which content directory marks the start of the relative part.
		m_slashCount = calculateSlashCount(parentFilePath);
	}



	public Source resolve(String href, String base)
	throws TransformerException {

		if (Trace.WCMPAGEBUILDER)
			Trace
			.println("Started Resolver with HREF : " + href
					+ " and base as " + base);

		if (href.length() == 0)
		{
			throw new TransformerException("href is empty ");
		}

		if (href.indexOf(DELIMITER) != -1) {
			String[] parts = href.split(DELIMITER);
			m_parameters = new HashMap();

			//Form map to be passed to the JSP which will make advantage of <jsp:include>
			m_jspParams = new HashMap();

			// record to differentiate for the data passed to the actionHandler
			int formCount = 0;

			for (int i = 0; i < parts.length; i++) {
				// split drops trailing empty strings, so "Name2#2" gives one part and reaches the
				// format error below.
				String[] temp = parts[i].split(ATT_DELIMITER);

				//Two parts are a plain parameter, three parts are an Entry or Browse field
				if (temp.length == 2) {
					// A repeated name overwrites the earlier value.
					m_parameters.put(temp[0], temp[1]);
				} else if (temp.length == 3) {

					//Entry and Browse are the only supported field types
					if (temp[0].equals("Entry")) {

						//logic for creating the handlerData parameters for the actionHandler Service
						String handlerValue = temp[1] + "4##4" + temp[2];
						// Keys run "handlerData 0", "handlerData 1", and so on, shared by Entry
						// and Browse fields in href order.
						m_parameters.put("handlerData " + (formCount++),
								handlerValue);
						m_jspParams.put(temp[1], temp[2]);
					} else if (temp[0].equals("Browse")) {
						//This contains logic to differentiate if it is a managed link or a absolute link depending on that
						// the name of the file along with the path is figured out

						String path = getPathFromManagedLink(temp[2], m_locationConvertor, m_urlPrefix);
						// A managed link is tried first; only when it yields no path is the value
						// read as an absolute link.
						if (path == null)
							path = getPathFromAbsoluteLink(temp[2]);

						// "#" stands for a link with no target, and the whole component resolves
						// to the error source.
						if (path.equals("#")) {
							if (Trace.WCMPAGEBUILDER)
								Trace
								.println("Complete resolve with -- Current looking at "
										+ temp[0]
												+ " "
												+ temp[1]
														+ " "
														+ temp[2]);

							return getErrorSource(LWC_DATA_NOT_SPECIFIED,new String[] {"Data not specified in proper format."});
						}

						String handlerValue = null;

						// Keeps the path before any cabinet or query stripping, alongside the
						// adjusted value under the plain field name.
						m_parameters.put("localPath_" + temp[1], path);
						if (m_publish) {
							handlerValue = temp[1] + "4##4" + path;
							m_parameters.put(temp[1],
									adjustFileDelimiter(stripLocaleInformation(path)));
							m_jspParams.put(temp[1], findRelativePath(path));

						} else {
							handlerValue = temp[1] + "4##4" + stripWebCabinet(path);
							m_parameters.put(temp[1], adjustFileDelimiter(stripWebCabinet(path)));
							m_jspParams.put(temp[1], stripWebCabinet(path));
							
						}

						m_parameters.put("handlerData " + (formCount++),
								handlerValue);
					} else {
						if (Trace.WCMPAGEBUILDER)
							Trace
							.println("Complete resolve with -- There is another entry except for -Entry- and -Browse- types "
									+ temp[0]);

						return getErrorSource(LWC_DATA_NOT_SPECIFIED,new String[] {"Data not specified in proper format."});
					}
				} else {
					if (Trace.WCMPAGEBUILDER)
						Trace
						.println("Complete resolve with -- The href is not in proper format, splitter got more splits than 2 and 3");
					return getErrorSource(LWC_DATA_NOT_SPECIFIED,new String[] {"Data not specified in proper format."});

				}
			}

			// get the actionHandler path
			String actionHandlerPath = getPathFromManagedLink((String) m_parameters.get(ACTION_HANDLER), m_locationConvertor, m_urlPrefix);
			// get actionHandlerPath using absolute link :: there is no 'else' condition using pure relative path so this will try to get the path if managed or not managed
			if (actionHandlerPath == null)
				actionHandlerPath = getPathFromAbsoluteLink((String) m_parameters.get(ACTION_HANDLER));

			String uploadURL = (String) m_parameters.get("uploadURL");

			if (Trace.WCMPAGEBUILDER)
				Trace.println("Action Handler and Upload URL"
						+ actionHandlerPath + " " + uploadURL);
			// The actionHandler parameter must be present and resolve to a real target; otherwise
			// nothing is uploaded or included.
			if ((actionHandlerPath == null) || (actionHandlerPath.equals("#"))) {
				return getErrorSource(LWC_DATA_NOT_SPECIFIED, new String[] {"Data not specified in proper format."});
			}

			try {
				actionHandlerPath = URLDecoder.decode(actionHandlerPath, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				Trace.error(LWComponentResolver.class, "Failed to decode location: " + actionHandlerPath, uee);
			}

			if (actionHandlerPath == null) {
				return getErrorSource(LWC_DATA_NOT_SPECIFIED, new String[] {actionHandlerPath});
			}
			m_parameters.put("localPath_formActionHandler", actionHandlerPath);

			//logic to find if it is during publish or preview depending on that differ the parameters sent to the flex service
			if (m_publish) {
				m_parameters.put("formActionHandler", adjustFileDelimiter(stripLocaleInformation(actionHandlerPath)));
				m_jspParams.put("formActionHandler", findRelativePath(actionHandlerPath));

			} else {
				m_parameters.put("formActionHandler", adjustFileDelimiter(stripWebCabinet(actionHandlerPath)));
				m_jspParams.put("formActionHandler", stripWebCabinet(actionHandlerPath));

			}

			String resultStr = null;

			//logic to handle publish separately called
			if (m_publish) {
				// Publish never uploads or fetches; it emits a jsp:include inside the same CDATA
				// wrapper the preview result uses.
				resultStr = unstructedContentStart
				            + createJSPIncludeTag()
				            + unstructedContentEnd;
				if (Trace.WCMPAGEBUILDER)
					Trace.println("Complete resolve with " + resultStr);
				return new BufferedStreamSource(resultStr);
			}

			// for preview
			String filePath = stripWebCabinet(actionHandlerPath);
			// The handler path must contain a "." and a "/", or substring throws. For example
			// "/a/b/handler.jsp" becomes "/a/b/preview<millis>.jsp".
			String extension = filePath.substring(filePath.lastIndexOf("."));
			filePath = filePath.substring(0, filePath.lastIndexOf("/"));

			filePath += "/" + "preview" + System.currentTimeMillis() + extension;

			m_parameters.put("previewFileName", filePath);

			String response = UploadDataForPreviewCommand.uploadFiles(uploadURL, m_parameters, m_session, m_appContext);
			if (Trace.WCMPAGEBUILDER)
				Trace.println("Response after uploading " + response);

			// Any other response falls through to the error source at the end.
			if (response.equals("Success")) {
				// calling the preview JSP and getting the result from that infact getting the compiled result of the Preview JSP
				try {
					// The changing "junk" value gives each request a distinct URL, so a cached
					// copy of the page is not matched.
					URL url = new URL(m_parameters.get("urlPrefix")
							+ filePath + "?junk="
							+ System.currentTimeMillis());

					URLConnection connection = url.openConnection();

					connection.connect();

					InputStreamReader reader = new InputStreamReader(connection
							.getInputStream());
					char[] res = new char[512];
					int tempRead = 0;
					StringBuffer sb = new StringBuffer();

					// read returns -1 at end of stream, which ends the loop; with a length of 512
					// it never returns 0.
					while ((tempRead = reader.read(res, 0, 512)) > 0) {
						sb.append(res, 0, tempRead);
					}

					String result = new HtmlFilter().filter(sb.toString());

					//logic to filter the javascript code in the HTML
					result = new JavaScriptFilter(true, actionHandlerPath).filter(result);

					resultStr = unstructedContentStart + result
					+ unstructedContentEnd;
					if (Trace.WCMPAGEBUILDER)
						Trace.println("Complete resolve with " + resultStr);
					return new BufferedStreamSource(resultStr);
				} catch (Exception e) {
					if (Trace.WCMPAGEBUILDER)
						Trace
						.println("Complete resolve with -- Error while calling the preview JSP "
								+ e);
					return getErrorSource(LWC_DATA_NOT_SPECIFIED, new String[] {"Data not specified in proper format."});
				}
			}
		}

		// Reached when href has no "3#3" delimiter or the preview upload did not report success.
		return getErrorSource(LWC_DATA_NOT_SPECIFIED, new String[] {"Data not specified in proper format."});
	}

	private String createJSPIncludeTag() {
		//This function returns the JSP which does the work of calling the <jsp:include> tag
		StringBuffer sb = new StringBuffer();
		sb.append("<jsp:include page=\"").append(
				(String) m_jspParams.get("formActionHandler")).append("\">");

		// HashMap order is unspecified, so the order of the jsp:param elements may vary.
		// formActionHandler is also emitted as a parameter.
		Set keys = m_jspParams.keySet();
		Iterator iter = keys.iterator();

		while (iter.hasNext()) {
			String keyName = (String) iter.next();
			sb.append("<jsp:param name=\"").append(keyName).append("\" value=\"").append((String) m_jspParams.get(keyName)).append("\" />\n");
		}
		sb.append("</jsp:include>");
		return sb.toString();
	}

	private String createJavaCode() {

		/*
		 * Builds a JSP scriptlet that posts the JSP parameters to the form action handler
		 * and prints its response.
		 */

		StringBuffer sb = new StringBuffer();
		StringBuffer sbTemp = new StringBuffer();
		sb.append("<%");
		sb.append("java.net.URL url;\n");
		sb.append("java.net.HttpURLConnection urlConn;\n");
		sb.append("java.io.DataOutputStream outStream;\n");
		sb.append("java.io.BufferedReader in;\n");
		sb.append("String line;\n");
		sb.append("try { \n");
		sb.append("url = new java.net.URL(\"")
		.append(m_jspParams.get("formActionHandler"))
		.append("\");\n");
		sb.append("urlConn = (java.net.HttpURLConnection) url.openConnection();\n");
		sb.append("urlConn.setRequestMethod(\"POST\");\n");
		sb.append("urlConn.setDoInput (true);\n");
		sb.append("urlConn.setDoOutput (true);\n");
		sb.append("urlConn.setUseCaches (false);\n");
		sb.append("urlConn.setAllowUserInteraction(true);\n");
		sb.append("urlConn.setFollowRedirects(true);\n");
		sb.append("urlConn.setInstanceFollowRedirects(true);\n");
		sb
		.append("urlConn.setRequestProperty (\"Content-Type\",\"application/x-www-form-urlencoded\");\n");
		sb
		.append("outStream = new java.io.DataOutputStream(urlConn.getOutputStream());\n");
		//build up String content
		boolean firstAttributeWritten = false;
		Set keys = m_jspParams.keySet();
		Iterator iter = keys.iterator();

		while (iter.hasNext()) 
		{
			if (firstAttributeWritten)
				sbTemp.append("&");

			String keyName = (String) iter.next();
			sbTemp.append(keyName).append("=").append(m_jspParams.get(keyName));
			
			firstAttributeWritten = true;
		}
		sb.append("String content = \"").append(sbTemp).append("\";\n");
		sb.append("outStream.writeBytes (content);\n");
		sb.append("outStream.flush ();\n");
		sb.append("outStream.close ();\n");
		sb
		.append("in = new java.io.BufferedReader(new java.io.InputStreamReader(urlConn.getInputStream()));\n");
		sb.append("while ((line = in.readLine()) != null)\n");
		sb.append("{\n");
		sb.append("out.print(line);\n");
		sb.append("}\n");
		sb.append("} \ncatch (java.io.IOException e) {\nout.println(e);\n}\n");
		sb.append("%>");
		return sb.toString();

	}

	public static String getPrefix() {
		return PREFIX;
	}

	// removes the first path segment (the web cabinet) and any query part
	private String stripWebCabinet(String path) {
		String tempFileName = path;
		// Searching from index 1 skips the leading slash. "/Cab/a/b.jsp?x=y" becomes "/a/b.jsp"; a
		// path with no second "/" makes substring throw.
		int index = tempFileName.indexOf("/", 1);
		return stripLocaleInformation(tempFileName.substring(index));
	}

	// removes the query part holding the locale information
	private String stripLocaleInformation(String path) {
		String tempFileName = path;
		int index = tempFileName.indexOf("?");
		if (index == -1)
			return path;

		return tempFileName.substring(0, index);
	}

	private String adjustFileDelimiter(String path) {
		String temp = path;
		// Read once from the parameters and kept for later calls on this instance, so the first
		// call must come after "fileLocation" is put into m_parameters.
		if (fileLocation == null) {
			fileLocation = (String) m_parameters.get("fileLocation");
		}
		if (Trace.WCMPAGEBUILDER)
			Trace.println(" Using fileLocation as " + fileLocation);
		// A fileLocation without "/" is taken to use backslash separators, and the path is
		// converted to match.
		int index = fileLocation.indexOf("/");
		if (index == -1)
			temp = temp.replace("/", "\\");

		return temp;
	}

	/**
	 * Counts the "/" separators below the content directory. For example
	 * "x\content_dir\en\page.htm" leaves "/en/page.htm" and gives 2. If the directory name is not
	 * found, the full path is scanned and backslashes are not counted.
	 */
	private int calculateSlashCount(String parentFilePath)
	{
		int slashCount=0;
		int index=0;
		String tempStr=parentFilePath;
		if(parentFilePath!=null)
		{
			//without publishing info the part of the parent path below content_dir is used
			if(m_wcmPublishingInfo==null)
			{
				index=parentFilePath.indexOf(content_dir);
				if(index!=-1)
				{
					tempStr=parentFilePath.substring(index+content_dir.length()).replace("\\", "/");
				}
			}
			else
			{
				index=parentFilePath.indexOf(m_wcmPublishingInfo.getExportContentDir());
				if(index!=-1)
				{
					tempStr=parentFilePath.substring(index+m_wcmPublishingInfo.getExportContentDir().length()).replace("\\", "/");
				}
			}

			while ((index = tempStr.indexOf("/")) > -1)
			{
				slashCount++;
				tempStr = tempStr.substring(index + 1);
			}
		}
		return slashCount;
	}

	private String findRelativePath(String path)
	{
		Map parameters=new HashMap();
		int paramIndex=path.indexOf("?");
		String language_code=null;

		if(paramIndex!=-1)
		{
			String fileParams=path.substring(paramIndex+1);
			path=path.substring(0,paramIndex);
			String[] params=fileParams.split("&");

			for(int i=0; i<params.length; i++)
			{
				// Every query pair must contain "=", or tmp[1] throws.
				String[] tmp=params[i].split("=");
				parameters.put(tmp[0], tmp[1]);
			}

			//check if Language
			language_code=(String)parameters.get("language");

			//for globalized publishing with a language_code, prepend
			//the language_code to the path
			if((language_code!=null) && (m_wcmPublishingInfo!=null)
					&&(m_wcmPublishingInfo.isGlobalizedPublishing()))
			{
				// For example "/a/b.jsp?language=en" becomes "/en/a/b.jsp" under globalized
				// publishing.
				path="/"+language_code+path;
			}

		}

		//Convert to relative path
		String tempStr=path.substring(1);
		// One "../" is added per slash beyond the first. A count of 2 turns "/a/b.jsp" into
		// "../a/b.jsp"; a count of 0 or 1 gives "./a/b.jsp".
		if(m_slashCount>1)
		{
			for(int i=1;i<m_slashCount;i++)
			{
				tempStr="../"+tempStr;
			}

			return tempStr;
		}
		else
		{
			return ("./"+tempStr);
		}
	}

	private String m_urlPrefix;
	private boolean m_publish;
	private IWcmPublishingInfo m_wcmPublishingInfo;
	private ILocationConvertor m_locationConvertor;
	private Map m_parameters, m_jspParams;
	private IDfSession m_session;

	private final String unstructedContentStart = "<unstruct-content><![CDATA[";
	private final String unstructedContentEnd = "]]></unstruct-content>";
	private final String content_dir = "content_dir";

	private String fileLocation;
	private final static String ACTION_HANDLER = "actionHandler";

//	 slash count for relative path
	private int m_slashCount;
}
