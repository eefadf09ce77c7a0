/*
 * Runs search-service queries from a serialized query definition and returns the results either as
 * a formatted string or as a DOM document. Callers set the maximum result count, timeout, named
 * argument values and date pattern through the setters before searching, and both search paths and
 * the filters read those fields. The string path serializes a template node, lets ExpressionFormat
 * choose the result attributes from it, and adds state and channel filters for builder queries. It
 * then runs a blocking search, sorts, filters by format, trims to the maximum and formats. Search
 * failures and caught exceptions come back as an error element instead of being thrown.
 */
package com.seldevia.wcm.pb.xslt;

import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.search.IDfExpressionSet;
import com.seldevia.fc.client.search.IDfQueryBuilder;
import com.seldevia.fc.client.search.IDfQueryDefinition;
import com.seldevia.fc.client.search.IDfQueryManager;
import com.seldevia.fc.client.search.IDfQueryProcessor;
import com.seldevia.fc.client.search.IDfQueryStatus;
import com.seldevia.fc.client.search.IDfResultEntry;
import com.seldevia.fc.client.search.IDfResultsManipulator;
import com.seldevia.fc.client.search.IDfResultsSet;
import com.seldevia.fc.client.search.IDfSearchService;
import com.seldevia.fc.client.search.impl.result.DfResultsSet;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmSearchUtil;
import com.seldevia.wcm.type.IWcmConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Settings made through the setters stay on the instance and apply to every later search call on
 * it.
 */
public class QueryProcessor
{
     public QueryProcessor(IWcmAppContext wcmContext)
     {
          m_wcmContext = wcmContext;
     }

     /**
      * Any value of zero or below means no limit, because every check tests m_iMaxResults > 0; the
      * default is -1.
      */
     public void setMaxResults(int num)
     {
          m_iMaxResults = num;
     }

     /**
      * Passed unchanged to blockingSearch on both search paths; the default is 30000.
      */
     public void setTimeout(int timeout)
     {
          m_iTimeout = timeout;
     }

     /**
      * Values are handed to ExpressionFormat by the string search only; putting the same name
      * again replaces the earlier value.
      */
     public void addArgValue(String name, Object value)
     {
          m_valueMap.put(name, value);
     }

     /**
      * A null or malformed pattern makes the SimpleDateFormat constructor throw; the format is
      * applied only just before the string results are formatted.
      */
     public void setDatePattern(String pattern)
     {
          m_dateFormat = new SimpleDateFormat(pattern);
     }

     /**
      * Passes no format, sort attribute or sort direction, so results keep search order and only
      * the maximum count trims them.
      */
     public String search(String strQueryDef, String strState, String strLocale, Node node)
     {
          return search(strQueryDef, strState, strLocale, null, null, null, node);
     }

     /**
      * Passes no format, so results are sorted and trimmed but never filtered by content format.
      */
     public String search(String strQueryDef, String strState, String strLocale, String strSortAttr, String strAscend, Node node)
     {
          return search(strQueryDef, strState, strLocale, null, strSortAttr, strAscend, node);
     }

     /**
      * Returns the formatted results, an empty string when nothing matched, or an error string; no
      * exception escapes because the last catch handles any Exception.
      */
     public String search(String strQueryDef, String strState, String strLocale, String strFormat, String strSortAttr, String strAscend, Node node)
     {
          if (Trace.WCMXSLTUTIL) Trace.println(QueryProcessor.class, "Search: Query Def=" + strQueryDef + " State=" + strState + " Locale=" + strLocale + " Format=" + strFormat + " Sort=" + strSortAttr + " Ascend=" + strAscend);
          // Empty strings count as absent, so the later null checks alone decide whether format
          // filtering and sorting run.
          if (strFormat != null && strFormat.length() == 0)strFormat = null;
          if (strSortAttr != null && strSortAttr.length() == 0)strSortAttr = null;
          IDfSession session = null;
          IDfSessionManager sessionManager = m_wcmContext.getSessionManager();
          try
          {
               // The template node is serialized to text for ExpressionFormat; with a null node
               // the template text is empty.
               Writer writer = new StringWriter();
               DOMSerializer serializer = new DOMSerializer();
               serializer.setWriter(writer);
               if (node != null)serializer.serialize(node);

               DfClientX clientx = new DfClientX();
               IDfClient client = clientx.getLocalClient();
               IDfSearchService searchSvc = client.newSearchService(m_wcmContext.getSessionManager(), m_wcmContext.getDocbase());
               IDfQueryManager queryMgr = searchSvc.newQueryMgr();
               // An unsupported encoding would raise an IOException, which the IOException handler
               // below turns into an error string.
               ByteArrayInputStream in = new ByteArrayInputStream(strQueryDef.getBytes("UTF-8"));
               IDfQueryDefinition queryDef = queryMgr.loadQueryDefinition(in);
               // Only limit the query itself when no format filtering or sorting happens afterwards
               if (m_iMaxResults > 0 && strFormat == null && strSortAttr == null) queryDef.setMaxResultCount(m_iMaxResults);
               // The session is taken only after the definition loads, and the finally block
               // releases it on every exit, including the early returns.
               session = sessionManager.getSession(m_wcmContext.getDocbase());

               ExpressionFormat exprFormat;
               if (queryDef.isQueryBuilder())
               {
                    IDfQueryBuilder queryBuilder = (IDfQueryBuilder)queryDef;
                    String strType = queryBuilder.getObjectType();
                    // Validates attribute names against the builder's object type; it is used both
                    // for template attributes and for the sort attribute.
                    IValidator attrValidator = new AttributeValidator(strType, session);
                    exprFormat = new ExpressionFormat(writer.toString(), attrValidator, m_valueMap);
                    // Each attribute the template refers to is added as a result attribute so that
                    // formatting can read it from each entry.
                    String[] attrs = exprFormat.getAttributes();
                    for (int i = 0; i < attrs.length; i++)
                         queryBuilder.addResultAttribute(attrs[i]);
                    if (strSortAttr != null)
                    {
                         // The sort attribute must be a result attribute for the manipulator to
                         // sort on it; an invalid one is logged and dropped, and the search then
                         // runs unsorted.
                         if (attrValidator.validate(strSortAttr))
                              queryBuilder.addResultAttribute(strSortAttr);
                         else
                         {
                              Trace.error(QueryProcessor.class, "Invalid sort attribute '" + strSortAttr + "'.", null);
                              strSortAttr = null;
                         }
                    }
                    if (strFormat != null)
                         queryBuilder.addResultAttribute("a_content_type");
                    addStateFilter(strState, queryBuilder, session);
                    addLocaleFilter(strLocale, queryBuilder, session);
                    WcmSearchUtil.addChannelsForWpSources(queryBuilder, m_wcmContext);
               }
               else
                    exprFormat = new ExpressionFormat(writer.toString(), null, m_valueMap);
               if (Trace.WCMXSLTUTIL) Trace.println(QueryProcessor.class, "Execute Search");
               IDfQueryProcessor queryProcessor = searchSvc.newQueryProcessor(queryDef, true);
               IDfResultsSet resultsSet = queryProcessor.blockingSearch(m_iTimeout);
               IDfQueryStatus queryStatus = queryProcessor.getQueryStatus();
               // If any source fails, the whole call returns the query history inside an error
               // element, even if other sources returned results.
               if (queryStatus.getNbrFailed() != 0)
               {
                    String strHistory = queryStatus.getHistory();
                    if (Trace.WCMXSLTUTIL) Trace.println(QueryProcessor.class, "Search failed. Query History: " + strHistory);
                    return parseError(strHistory);
               }
               if (resultsSet.size() <= 0) return "";
               if (Trace.WCMXSLTUTIL) Trace.println(QueryProcessor.class, "Number of results: " + resultsSet.size());

               if (strSortAttr != null)
               {
                    if (Trace.WCMXSLTUTIL) Trace.println(QueryProcessor.class, "Sort results by " + strSortAttr);
                    IDfResultsManipulator resultManipulator = searchSvc.newResultsManipulator(queryDef);
                    // A null direction sorts ascending; otherwise only a case-insensitive "true"
                    // is ascending, so "TRUE" sorts up and "yes" sorts down.
                    boolean bAscend = (strAscend == null || Boolean.valueOf(strAscend).booleanValue());
                    resultsSet = resultManipulator.sortBy(resultsSet, strSortAttr, bAscend);
               }

               // The order matters: sorting runs before filtering and trimming, so the limit keeps
               // the first entries in sorted order. For example, with a maximum of 10 and 50
               // sorted results, formatFilter stops after 10 matches.
               if (strFormat != null) resultsSet = formatFilter(strFormat, resultsSet, session);
               resultsSet = maxResultsFilter(resultsSet);
               // Stays null when setDatePattern was never called.
               exprFormat.setDateFormat(m_dateFormat);
               String strResults = exprFormat.format(resultsSet);
               if (Trace.WCMXSLTUTIL) Trace.println(QueryProcessor.class, "Search End");
               return strResults;
          }
          catch (DfException dfe)
          {
               Trace.error(QueryProcessor.class, "XsltQueryProcessor: DfException.", dfe);
               return parseError(dfe);
          }
          catch (IOException ioe)
          {
               Trace.error(QueryProcessor.class, "XsltQueryProcessor: IO Exception.", ioe);
               return parseError(ioe);
          }
          catch (InterruptedException ie)
          {
               Trace.error(QueryProcessor.class, "XsltQueryProcessor: Interrupted Exception.", ie);
               return parseError(ie);
          }
          catch (Exception e)
          {
               Trace.error(QueryProcessor.class, "XsltQueryProcessor: Exception.", e);
               return parseError(e);
          }
          finally
          {
               if (session != null) sessionManager.release(session);
          }

     }

     /**
      * Builds a document with one object element per result, each holding a child element per
      * requested attribute. Sorting is pushed into the query as an ascending order-by instead of
      * being done afterwards. Only the three checked exceptions are turned into an error element;
      * a ParserConfigurationException is rethrown as TransformerException.
      */
     public Document search(String strQueryDef, String strAttrs, String sSortAttr) throws TransformerException
     {
          String[] attrs = getAttrs(strAttrs);
          DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
          DocumentBuilder db;
          try
          {
               db = dbf.newDocumentBuilder();
          }
          catch (ParserConfigurationException pce)
          {
               Trace.error(QueryProcessor.class, "Parser Configuration Exception.", pce);
               throw new TransformerException(pce);
          }
          Document document = db.newDocument();
          try
          {
               DfClientX clientx = new DfClientX();
               IDfClient client = clientx.getLocalClient();
               IDfSearchService searchSvc = client.newSearchService(m_wcmContext.getSessionManager(), m_wcmContext.getDocbase());
               IDfQueryManager queryMgr = searchSvc.newQueryMgr();
               ByteArrayInputStream in = new ByteArrayInputStream(strQueryDef.getBytes("UTF-8"));
               IDfQueryDefinition queryDef = queryMgr.loadQueryDefinition(in);
               // Set unconditionally, so the default of -1 is passed to the query definition when
               // no maximum was set.
               queryDef.setMaxResultCount(m_iMaxResults);

               if (queryDef.isQueryBuilder())
               {
                    IDfQueryBuilder queryBuilder = (IDfQueryBuilder)queryDef;
                    for (int i = 0; i < attrs.length; i++)
                         queryBuilder.addResultAttribute(attrs[i]);
                    // Only builder queries receive the attributes and the order-by; for other
                    // queries processResults still reads the same attribute names from each entry.
                    if (sSortAttr != null) queryBuilder.addOrderByAttribute(sSortAttr, true);
               }
               IDfQueryProcessor queryProcessor = searchSvc.newQueryProcessor(queryDef, true);
               IDfResultsSet resultsSet = queryProcessor.blockingSearch(m_iTimeout);
               IDfQueryStatus queryStatus = queryProcessor.getQueryStatus();
               // On success a root element holds the results; on failure the query history becomes
               // an error element that is the document element.
               if (queryStatus.getNbrFailed() == 0)
                    processResults(resultsSet, document, attrs);
               else
                    appendErrorElement(document, queryStatus.getHistory());
          }
          catch (DfException dfe)
          {
               Trace.error(QueryProcessor.class, "XsltQueryProcessor: DfException.", dfe);
               appendErrorElement(document, dfe);
          }
          catch (IOException ioe)
          {
               Trace.error(QueryProcessor.class, "XsltQueryProcessor: IO Exception.", ioe);
               appendErrorElement(document, ioe);
          }
          catch (InterruptedException ie)
          {
               Trace.error(QueryProcessor.class, "XsltQueryProcessor: Interrupted Exception.", ie);
               appendErrorElement(document, ie);
          }
          // Runtime exceptions are not caught here and reach the caller.
          return document;
     }

     // ----------------------------------------------------------------------------
     // Internal helpers
     // ----------------------------------------------------------------------------

     protected String[] getAttrs(String strAttrs)
     {
          // Tokens are trimmed and blank ones skipped, so " a, ,b " gives {"a","b"}, while "" or
          // ",," falls back to {"r_object_id"}; a null argument makes StringTokenizer throw.
          ArrayList attrs = new ArrayList();
          StringTokenizer tok = new StringTokenizer(strAttrs, ",");
          while (tok.hasMoreTokens())
          {
               String strAttr = tok.nextToken();
               if (strAttr != null && strAttr.trim().length() > 0)
                    attrs.add(strAttr.trim());
          }
          if (attrs.size() == 0)
               return new String[]{"r_object_id"};
          else
               return (String[])attrs.toArray(new String[attrs.size()]);
     }

     /**
      * A null or empty state leaves the query unchanged. Any state other than the configured WIP
      * symbol turns on all versions, so that objects carrying that version label are found even
      * when it is not on the current version.
      */
     protected void addStateFilter(String strState, IDfQueryBuilder queryBuilder, IDfSession session) throws DfException
     {
          if (strState != null && strState.length() > 0)
          {
               IWcmConfig config = m_wcmContext.getConfig(session);
               if (!config.getWipSymbol().equals(strState)) queryBuilder.setIncludeAllVersions(true);
               IDfExpressionSet exprSet = queryBuilder.getRootExpressionSet();
               exprSet.addSimpleAttrExpression("r_version_label", 2, 1, true, true, strState);
          }
     }

     protected void addLocaleFilter(String strLocale, IDfQueryBuilder queryBuilder, IDfSession session) throws DfException
     {
          // No locale restriction is applied to the query
          if (strLocale != null && strLocale.length() > 0)
          {
          }
     }

     /**
      * Keeps an entry when its own content type equals the format. Otherwise it keeps the entry
      * when a DQL query finds a dmr_content row for that object with that full_format. Iteration
      * stops once the maximum is reached, so the result never exceeds it.
      */
     protected IDfResultsSet formatFilter(String strFormat, IDfResultsSet resultsSet, IDfSession session) throws DfException
     {
          if (Trace.WCMXSLTUTIL) Trace.println(QueryProcessor.class, "Filter format: " + strFormat);
          DfResultsSet filteredRS = new DfResultsSet();
          IDfResultEntry entry;
          String strObjId;
          String entryFormat;
          // Resets the cursor so that iteration starts at the first entry, whatever earlier
          // sorting or reads left behind.
          resultsSet.reset();
          while (resultsSet.next() && (m_iMaxResults <= 0 || filteredRS.size() < m_iMaxResults))
          {
               entry = resultsSet.getResult();
               entryFormat = entry.getString("a_content_type");
               if (entryFormat.equals(strFormat))
               {
                    filteredRS.add(entry);
               }
               else
               {
                    strObjId = entry.getString("r_object_id");
                    StringBuffer buf = new StringBuffer("SELECT r_object_id FROM dmr_content WHERE ANY parent_id='").append(escapeDqlLiteral(strObjId)).append("' AND full_format='").append(escapeDqlLiteral(strFormat)).append("'");
                    IDfQuery qry = new DfQuery(buf.toString());
                    IDfCollection col = qry.execute(session, IDfQuery.DF_READ_QUERY);
                    try
                    {
                         // One matching content row is enough to keep the entry.
                         if (col.next()) filteredRS.add(entry);
                         col.close();
                         col = null;
                    }
                    catch (DfException dfe)
                    {
                         // If reading the collection fails, the entry is not added and the loop
                         // moves on to the next result.
                         col.close();
                    }
               }
          }
          return filteredRS;
     }

     // Doubles single quotes so the value stays inside a quoted DQL literal
     private static String escapeDqlLiteral(String value)
     {
          // Null passes through; for example, O'Neil becomes O''Neil.
          if (value == null) return null;
          return value.replace("'", "''");
     }

     /**
      * Returns the same set when there is no limit or it already fits; otherwise it copies the
      * first entries, so a limit of 5 on 8 results keeps entries 1 to 5.
      */
     protected IDfResultsSet maxResultsFilter(IDfResultsSet resultsSet)
     {
          if (m_iMaxResults > 0 && resultsSet.size() > m_iMaxResults)
          {
               DfResultsSet filteredRS = new DfResultsSet();
               resultsSet.reset();
               while (resultsSet.next() && filteredRS.size() < m_iMaxResults)
                    filteredRS.add(resultsSet.getResult());
               return filteredRS;
          }
          return resultsSet;
     }

     /**
      * Each attribute becomes a child element named after it, so attribute names must be valid XML
      * names or createElement throws. Repeating attributes are joined with commas, so two values a
      * and b give "a,b".
      */
     protected void processResults(IDfResultsSet resultsSet, Document document, String[] attrs)
     {
          Element root = document.createElement("root");
          document.appendChild(root);
          IDfResultEntry entry;
          Element objectElement;
          Element attrElement;
          String strAttrValue;
          Text textNode;
          while (resultsSet.next())
          {
               entry = resultsSet.getResult();
               objectElement = document.createElement("object");
               root.appendChild(objectElement);
               for (int i = 0; i < attrs.length; i++)
               {
                    attrElement = document.createElement(attrs[i]);
                    if (entry.hasAttr(attrs[i]) && entry.isAttrRepeating(attrs[i]))
                         strAttrValue = entry.getAllRepeatingStrings(attrs[i], ",");
                    else
                         strAttrValue = entry.getString(attrs[i]);
                    textNode = document.createTextNode(strAttrValue);
                    attrElement.appendChild(textNode);
                    objectElement.appendChild(attrElement);
               }
          }
     }

     protected String parseError(Exception exception)
     {
          // Uses the exception's toString, which includes its class name, and falls back to a
          // fixed text if that is empty.
          String errMsg = exception.toString();
          if (errMsg == null || errMsg.length() == 0) errMsg = "Unknown error";
          return parseError(errMsg);
     }

     protected String parseError(String strErr)
     {
          // The text is placed between the error tags exactly as given.
          return new StringBuffer("<error>").append(strErr).append("</error>").toString();
     }

     protected void appendErrorElement(Document document, Exception exception)
     {
          String errMsg = exception.toString();
          if (errMsg == null || errMsg.length() == 0) errMsg = "Unknown error";
          appendErrorElement(document, errMsg);
     }

     protected void appendErrorElement(Document document, String strError)
     {
          Element errorElement = document.createElement("error");
          // Appended directly to the document, so it becomes the document element.
          document.appendChild(errorElement);
          Text textNode = document.createTextNode(strError);
          errorElement.appendChild(textNode);
     }

     /**
      * Shared by setMaxResults, the query limit, formatFilter and maxResultsFilter; -1 means
      * unlimited.
      */
     protected int m_iMaxResults = -1;
     protected int m_iTimeout = 30000;
     protected DateFormat m_dateFormat = null;
     protected IWcmAppContext m_wcmContext;
     /**
      * Named values from addArgValue are kept for every later string search on this instance.
      */
     protected HashMap m_valueMap = new HashMap();

}
