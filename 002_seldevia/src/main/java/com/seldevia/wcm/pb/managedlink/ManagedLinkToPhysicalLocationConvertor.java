/*
 * Resolves each managed-link reference that the inherited pattern scan finds into a physical
 * location. process splits off any '?' or '#' suffix and looks the bare name up in a name-keyed
 * cache. On a miss it queries the managed-link folder in the repository, resolves the target
 * object (switching to a translation when the stored location carries a locale), and caches the
 * details marked in use. The location is then URL-encoded, passed to the location convertor with
 * its query part, given back the full suffix, and, for globalized publishing, prefixed with a
 * locale segment.
 */
package com.seldevia.wcm.pb.managedlink;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.pb.aspect.interfaces.ILocationConvertor;
import com.seldevia.wcm.pb.type.IWcmTranslationContent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Convert the managed link to physical location. Method process() is called to
 * convert the managed link to physical location.
 */
public class ManagedLinkToPhysicalLocationConvertor
        extends RegularExpressionScan
{
    /**
     * constructor
     * 
     * @param wcmAppContext
     * @param session
     * @param managedLinkMapByLinkName
     *        a collection use to keep track of the managed links found in the
     *        process() call.
     */
    public ManagedLinkToPhysicalLocationConvertor(
            IWcmAppContext wcmAppContext,
            IDfSession session,
            ManagedLinkMapByLinkName managedLinkMapByLinkName)
    {
        // The fixed pattern's group 1 captures the text after "/context-placeholder/managed-link/"
        // up to a double quote, single quote, ')' or end of input; convert hands that group to
        // process.
        super(session, s_patternManagedLink);

        m_wcmAppContext = wcmAppContext;

        // A null map gives this instance its own cache, reachable afterwards only through
        // getManagedLinkMapByName; passing one lets several conversions share found links.
        if (managedLinkMapByLinkName == null)
        {
            m_managedLinkMapByLinkName = new ManagedLinkMapByLinkName();
        }
        else
        {
            m_managedLinkMapByLinkName = managedLinkMapByLinkName;
        }

    }

    /**
     * @param locationConvertor
     */
    public void setLocationConvertor(ILocationConvertor locationConvertor)
    {
        // Passing null is allowed: getLocationConvertor then falls back to a
        // DefaultLocationConvertor on the next use.
        m_LocationConvertor = locationConvertor;
    }

    /**
     * @return ManagedLinkMapByLinkName this collection keep tracks of the managed linked
     *         found in the process() call.
     */
    public ManagedLinkMapByLinkName getManagedLinkMapByName()
    {
        return m_managedLinkMapByLinkName;
    }

    /**
     * if set to true, it will convert to a globalized(or translated) physical location
     * 
     * @param bGlobalizedPublish
     */
    public void setGlobalizedPublish(boolean bGlobalizedPublish)
    {
        // Read on each process call, so the setting applies to every later match.
        m_bGlobalizedPublish = bGlobalizedPublish;
    }

    /**
     * converts the managed link name to physical location
     * 
     * @param managedLinkName
     * @return physical location
     * @throws DfException
     */
    @Override
    public String process(String managedLinkName) throws DfException
    {
        long start = System.currentTimeMillis();

        String strLocation = null;
        String strLocationWithoutParams = null;
        String strSuffix = "";
        // Cut at whichever of '#' and '?' comes first. For "home?language=fr#top", '#' is at 16
        // and '?' at 4, so 4 wins: the suffix is "?language=fr#top" and the name is "home".
        int suffixIndex = managedLinkName.indexOf('#');
        int paramIndex = managedLinkName.indexOf('?');

        // Also covers the case where only '?' exists: suffixIndex is -1, so it takes paramIndex,
        // which may itself be -1 when there is no suffix at all.
        if (suffixIndex == -1 || (paramIndex != -1 && paramIndex < suffixIndex))
        {
            suffixIndex = paramIndex;
        }

        if (suffixIndex != -1)
        {
            strSuffix = managedLinkName.substring(suffixIndex);
            managedLinkName = managedLinkName.substring(0, suffixIndex);
        }

        // first try to get it from the cache
        ManagedLinkMapByLinkName managedLinkMapByLinkName = getManagedLinkMapByName();

        // On a hit only the cached location is used: the repository is not queried, no target
        // object is resolved, and the in-use flag is left as it is.
        if (managedLinkMapByLinkName.containsName(managedLinkName))
        {
            WcmManagedLinkDetails managedLinkDetails = managedLinkMapByLinkName
                    .getManagedLinkInfoByName(managedLinkName);
            strLocation = managedLinkDetails.getLocation();

            // remove any request parameters from the location before getting the
            // target object
            strLocationWithoutParams = strLocation;
            // A stored location may carry a query such as "?language=fr"; only the part before '?'
            // is encoded and converted below.
            int idx = strLocation.indexOf('?');
            if (-1 != idx)
            {
                strLocationWithoutParams = strLocation.substring(0, idx);
            }
        }
        else
        {
            // Single quotes in the name are doubled so a name such as "o'brien" stays inside the
            // DQL string literal.
            StringBuffer qry = new StringBuffer(
                    "select r_object_id, object_name, location from ");
            qry.append("wcm_managed_link").append(
                    " where folder('").append("/WebPublisher Configuration/Managed Links")
                    .append("')").append(" and object_name='")
                    .append(managedLinkName.replace("'", "''"))
                    .append("'");

            IDfQuery query = new DfQuery();
            query.setDQL(qry.toString());

            IDfCollection collection = null;

            try
            {

                IDfSession session = getDfSession();

                collection = query.execute(session, IDfQuery.DF_READ_QUERY);

                // Only the first matching row is used. With no row, strLocation stays null and the
                // exception after the finally block is thrown.
                if (collection.next())
                {
                    String strManagedLinkId = collection.getString("r_object_id");
                    strLocation = collection.getString("location");

                    // get locale and location of physical page
                    String localeStr = null;
                    strLocationWithoutParams = strLocation;
                    int idx = strLocation.indexOf('?');
                    if (-1 != idx)
                    {
                        // The locale is everything after the first '=' in the whole location, so
                        // "/site/page.htm?language=fr" gives "fr".
                        localeStr = strLocation.substring(strLocation.indexOf("=") + 1);
                        strLocationWithoutParams = strLocation.substring(0, idx);
                    }

                    IDfPersistentObject obj = m_wcmAppContext.getObjectByPath(
                            strLocationWithoutParams, session);

                    // if locale is specified and it is a translation content
                    // then get the object corresponding to the translation
                    if (null != localeStr && localeStr.trim().length() > 0
                            && obj instanceof IWcmTranslationContent)
                    {
                        // The translation object for that locale replaces the base object, so the
                        // cached link id points to the translated page.
                        IDfId translationObjectId = ((IWcmTranslationContent) obj)
                                .getTranslationId(localeStr);
                        obj = session.getObject(translationObjectId);
                    }

                    // Covers both a path with no object and a translation id that fetches nothing;
                    // the message carries the name and the stored location.
                    if (obj == null)
                    {
                        Object[] params = new Object[] { managedLinkName, strLocation};
                        throw new ManagedLinkException(
                                "MANAGED_LINK_TARGET_OBJECT_DOES_NOT_EXIST_EXCEPTION (managed link name = {0}; location = {1})",
                                params);
                    }

                    // This is the id of the object finally chosen, which is the translation when a
                    // locale was applied.
                    String strLinkId = obj.getObjectId().getId();

                    WcmManagedLinkDetails managedLinkDetails = new WcmManagedLinkDetails(
                            strManagedLinkId, managedLinkName, strLocation, strLinkId);

                    // mark it so we can figure out which managed links
                    // got used
                    managedLinkDetails.markInUse();

                    // store it away
                    managedLinkMapByLinkName.add(managedLinkDetails);
                }
            }
            finally
            {
                // Closing in finally releases the collection even when target lookup or the
                // missing-object check throws.
                if (collection != null)
                {
                    collection.close();
                }
            }
        }

        // Reached only after a query miss. convert catches ManagedLinkException, writes "#" in
        // place of the match and appends the message to its error text.
        if (strLocation == null)
        {
            Object[] params = new Object[] {managedLinkName};
            throw new ManagedLinkException(
                    "MANAGED_LINK_OBJECT_DOES_NOT_EXIST_EXCEPTION (managed link name = {0})",
                    params);
        }

        try
        {
            // The whole path is encoded, so '/' becomes "%2F" and a space becomes '+'. UTF-8 is
            // always available in Java, so the catch branch keeps the unencoded value only in
            // theory.
            strLocationWithoutParams = URLEncoder.encode(strLocationWithoutParams,
                    "UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            Trace.error(
                    "ManagedLinkToPhysicalLocationConvertor - Failed to encode location: "
                            + strLocationWithoutParams, uee);
        }

        // lets grab parameters if any
        String strSuffixWithoutAnchor;
        // Takes everything from the first '?' of the suffix to its end. "?language=fr#top" passes
        // unchanged, while a suffix of only "#top" gives "".
        int paramStart = strSuffix.indexOf("?");
        if (paramStart >= 0)
        {
            strSuffixWithoutAnchor = strSuffix.substring(paramStart);
        }
        else
        {
            strSuffixWithoutAnchor = "";
        }

        // The convertor sees the encoded path and the parameter part; the full original suffix is
        // then appended to its result.
        strLocationWithoutParams = getLocationConvertor().convert(
                strLocationWithoutParams, strSuffixWithoutAnchor);
        strLocationWithoutParams = strLocationWithoutParams + strSuffix;

        if (m_bGlobalizedPublish)
        {
            // Extracts the language value: for suffix "?language=fr&x=1#top", the text after
            // "language=" is "fr&x=1#top", cut at '#' gives "fr&x=1", cut at '&' gives "fr", and
            // the result becomes "/fr" plus the location. Without the parameter, only "/" is
            // prefixed.
            String tempStr = PhysicalLocationToManagedLinkConvertor.LANGUAGE + "=";
            int idx = strSuffix.indexOf(tempStr);
            String localeStr = "";
            if (-1 != idx)
            {
                localeStr = strSuffix.substring(idx + tempStr.length());
                idx = localeStr.indexOf('#');
                if (-1 != idx)
                {
                    localeStr = localeStr.substring(0, idx);
                }
                idx = localeStr.indexOf('&');
                if (-1 != idx)
                {
                    localeStr = localeStr.substring(0, idx);
                }
            }

            // add the locale to physical location
            StringBuffer locationWTLocale = new StringBuffer("/");
            locationWTLocale.append(localeStr).append(strLocationWithoutParams);
            strLocationWithoutParams = locationWTLocale.toString();

        }

        // Timing is logged only when page-builder tracing is on; the logged name excludes the
        // suffix.
        if (Trace.WCMPAGEBUILDER)
        {
            long end = System.currentTimeMillis();

            Trace.println("ManagedLinkToPhysicalLocationConvertor.process( "
                    + managedLinkName + " = " + strLocation + " ): " + (end - start)
                    + " ms");
        }

        return strLocationWithoutParams;

    }

    /**
     * @return ILocationConvertor
     */
    protected ILocationConvertor getLocationConvertor()
    {
        // Lazily creates the default and keeps it, so later calls reuse one instance.
        if (m_LocationConvertor == null)
        {
            m_LocationConvertor = new DefaultLocationConvertor();
        }

        return m_LocationConvertor;
    }

    /** The application context for the application to which link belongs **/
    protected IWcmAppContext m_wcmAppContext = null;

    /** The location convertor, by default, it is DefaultLocationConvertor **/
    protected ILocationConvertor m_LocationConvertor = null;

    /** The managed link cache as it is found **/
    protected ManagedLinkMapByLinkName m_managedLinkMapByLinkName = null;

    protected String m_strPhysicalLocationPrefix = null;

    protected boolean m_bGlobalizedPublish = false;

    /**
     * The lookahead does not consume the closing quote or parenthesis, so the delimiter stays in
     * the output after appendReplacement. The pattern is compiled case-insensitive below.
     */
    private static final String s_patternManagedLinkStr = "(?:/context-placeholder/managed-link/)(.*?)(?=(?:\"|'|[)]|$))";

    private static final Pattern s_patternManagedLink = Pattern.compile(
            s_patternManagedLinkStr, Pattern.CASE_INSENSITIVE);

}
