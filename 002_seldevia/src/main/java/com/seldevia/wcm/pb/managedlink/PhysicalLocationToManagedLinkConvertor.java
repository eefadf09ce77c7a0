/*
 * Turns physical location references found by a prefix pattern into "/managed-link/<name>"
 * references, keeping each original '?' or '#' suffix. process reads any language parameter,
 * splits off the suffix, URL-decodes the path and resolves its repository object, falling back to
 * the part before the first '.', and switches to a translation for a given locale. It then checks
 * a location-keyed cache, next the managed-link folder, and otherwise creates and saves a new
 * wcm_managed_link object. Every cache miss with a resolved asset records the link and asset on
 * the object named by the parent id. The cache may be passed in so several conversions share it.
 */
package com.seldevia.wcm.pb.managedlink;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.pb.WcmPageBuilderUtil;
import com.seldevia.wcm.pb.type.IWcmTranslationContent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

/**
 * Converts the physical location to managed link. In process() method, the matched
 * physical location is converted to a managed link of the form
 * '/managed-link/&lt;name&gt;'.
 */
public class PhysicalLocationToManagedLinkConvertor
        extends RegularExpressionScan
{

    /**
     * constructor
     * 
     * @param wcmAppContext
     * @param session
     * @param parentId
     * @param manageLinkMapByLocation
     * @param convertionPattern
     */
    public PhysicalLocationToManagedLinkConvertor(IWcmAppContext wcmAppContext,
            IDfSession session, String parentId,
            ManagedLinkMapByLocation manageLinkMapByLocation, Pattern convertionPattern)
    {
        // The caller's pattern must capture the location in group 1, since convert passes group(1)
        // to process.
        super(session, convertionPattern);
        setDefaultValue(wcmAppContext, parentId, manageLinkMapByLocation);
    }

    /**
     * constructor
     * 
     * @param wcmAppContext
     * @param session
     * @param parentId
     * @param manageLinkMapByLocation
     * @param strLocationPrefix
     */
    public PhysicalLocationToManagedLinkConvertor(IWcmAppContext wcmAppContext,
            IDfSession session, String parentId,
            ManagedLinkMapByLocation manageLinkMapByLocation, String strLocationPrefix)
    {
        // getPattern is static so it can build the pattern inside the super call, before any field
        // is set.
        super(session, getPattern(strLocationPrefix));
        setDefaultValue(wcmAppContext, parentId, manageLinkMapByLocation);
    }

    private void setDefaultValue(IWcmAppContext wcmAppContext, String parentId,
            ManagedLinkMapByLocation manageLinkMapByLocation)
    {

        m_parentId = parentId;
        m_wcmAppContext = wcmAppContext;

        // A null map gives a private cache, reachable afterwards through getManagedLinkMap.
        if (manageLinkMapByLocation == null)
        {
            m_managedLinkMapByLocation = new ManagedLinkMapByLocation();
        }
        else
        {
            m_managedLinkMapByLocation = manageLinkMapByLocation;
        }

    }

    /**
     * @return String
     */
    public String getParentId()
    {
        return m_parentId;
    }

    /**
     * @return ManagedLinkMapByLocation
     */
    public ManagedLinkMapByLocation getManagedLinkMap()
    {
        return m_managedLinkMapByLocation;
    }

    /**
     * @param location
     *        the matched physical location
     * @return the managed link, or null if none could be determined
     */
    @Override
    public String process(String location) throws DfException
    {
        long start = System.currentTimeMillis();

        IDfSession session = getDfSession();

        String strSuffix = "";
        String tempLanguageCodeInfo = null;
        String localeStr = null;
        // The search runs over the whole string before the suffix is split. For
        // "/site/a.htm?language=de&v=2#top", the text from "language=" is cut at '#' and then at
        // '&' to "language=de", and localeStr becomes "de".
        int langCodeStartIdx = location.indexOf(LANGUAGE + "=");

        if (-1 != langCodeStartIdx)
        {
            tempLanguageCodeInfo = location.substring(langCodeStartIdx);
            int langCodeEndIdx = tempLanguageCodeInfo.indexOf('#');
            if (-1 != langCodeEndIdx)
            {
                tempLanguageCodeInfo = tempLanguageCodeInfo.substring(0, langCodeEndIdx);
            }
            langCodeEndIdx = tempLanguageCodeInfo.indexOf('&');
            if (-1 != langCodeEndIdx)
            {
                tempLanguageCodeInfo = tempLanguageCodeInfo.substring(0, langCodeEndIdx);
            }

            localeStr = tempLanguageCodeInfo
                    .substring(tempLanguageCodeInfo.indexOf("=") + 1);
        }

        int suffixIndex = location.indexOf('#');
        int queryIndex = location.indexOf('?');

        // Split at the earlier of '?' and '#'; the suffix keeps both and is appended again to the
        // returned link.
        if (queryIndex != -1 && (suffixIndex == -1 || queryIndex < suffixIndex))
        {
            suffixIndex = queryIndex;
        }

        if (suffixIndex != -1)
        {
            strSuffix = location.substring(suffixIndex);
            location = location.substring(0, suffixIndex);
        }

        try
        {
            // Only the path is decoded, turning for example "%20" or '+' into a space before the
            // repository lookup.
            location = URLDecoder.decode(location, "UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            Trace.error(
                    "PhysicalLocationToManagedLinkConvertor - Failed to decode location: "
                            + location, uee);
        }

        IDfPersistentObject assetId = m_wcmAppContext.getObjectByPath(location, session);

        // With no '.' the location is rejected. Otherwise the text before the first '.' is tried,
        // so "/site/folder.v2/page.htm" is retried as "/site/folder". If that also finds nothing,
        // assetId stays null.
        if (assetId == null)
        {
            // Incase '.' is found in the location, it could be one folder name
            // with '.'. So we split it by '.', first part of it would be the
            // folder path and tested.
            if (!location.contains("."))
            {
                Object[] params = new Object[] {location};
                throw new ManagedLinkException(
                        "MANAGED_LINK_TARGET_OBJECT_LOCATION_INVALID_EXCEPTION (location = {0})",
                        params);
            }
            else
            {
                String[] locStr = null;
                locStr = location.split("\\.");
                location = locStr[0];
                assetId = m_wcmAppContext.getObjectByPath(location, session);
            }
        }

        // if locale is specified and it is a translation content
        // then get the object corresponding to the translation

        if (null != localeStr && localeStr.trim().length() > 0)
        {
            // Non-translation content keeps its asset, but the language parameter is still added
            // to the location below.
            if (assetId instanceof IWcmTranslationContent)
            {
                IDfId translationObjectId = ((IWcmTranslationContent) assetId)
                        .getTranslationId(localeStr);
                assetId = session.getObject(translationObjectId);
            }
            // The cache key, the query and any new stored location then read like
            // "/site/a.htm?language=de", the form the reverse convertor splits at '?'.
            location = location + "?" + tempLanguageCodeInfo;
        }

        String managedLinkName = null;

        ManagedLinkMapByLocation mlmap = getManagedLinkMap();

        // A cache hit returns the name without touching the repository or the parent
        // relationships.
        WcmManagedLinkDetails managedLinkDetails = mlmap
                .getManagedLinkInfoByLocation(location);

        if (managedLinkDetails != null)
        {
            // we have a hit
            managedLinkDetails.markInUse();
            managedLinkName = managedLinkDetails.getName();
        }
        else if (assetId != null)
        {
            // no hit, check to see if managed link exists in DB
            managedLinkDetails = getManagedLinkInfoFromLocation(location, assetId
                    .getObjectId().getId());

            // Reached only when the cache missed and an asset was resolved. A null asset leaves
            // managedLinkName null, so the original match is kept.
            IDfSysObject managedLinkObj;

            // No stored link has this exact location: a new one is given the location and a
            // generated unique name, filed in the managed-link folder and saved before the asset
            // is linked to it.
            if (managedLinkDetails == null)
            {
                // create a new links
                managedLinkObj = (IDfSysObject) session
                        .newObject("wcm_managed_link");
                managedLinkObj.setString("location", location);
                managedLinkName = WcmPageBuilderUtil.generateUniqueManagedLinkName(session);
                managedLinkObj.setObjectName(managedLinkName);
                managedLinkObj.link("/WebPublisher Configuration/Managed Links");

                managedLinkObj.save();

                managedLinkDetails = new WcmManagedLinkDetails(managedLinkObj
                        .getObjectId().getId(), managedLinkName, location, assetId
                        .getObjectId().getId());
                // set the internal link between the managed link and assetId
                WcmPageBuilderUtil.setInternalManagedLinkId(assetId, managedLinkObj
                        .getObjectId());

            }
            else
            {
                // The existing object is fetched by id so its id can be recorded on the parent
                // below.
                managedLinkName = managedLinkDetails.getName();
                String id = managedLinkDetails.getId();
                managedLinkObj = (IDfSysObject) session.getObject(new DfId(id));
            }

            // New and existing links alike enter the cache, so later matches of the same location
            // in this scan are hits.
            managedLinkDetails.markInUse();
            mlmap.add(managedLinkDetails);

            // set the parent_id to the referred context obj
            // to keep the relationship of the referred object and its parent
            IDfPersistentObject parentObj = session.getObject(new DfId(getParentId()));
            // Records on the parent both the managed link and the asset it resolves to.
            WcmPageBuilderUtil
                    .setManagedLinkId(parentObj, managedLinkObj.getObjectId());
            WcmPageBuilderUtil.setPageBuilderLinkId(parentObj, assetId);

            if (Trace.WCMPAGEBUILDER)
            {
                long end = System.currentTimeMillis();

                Trace.println("  PhysicalLocationToManagedLinkConvertor.process(): "
                        + (end - start) + " ms");
            }
        }

        // null makes convert keep the original match. Otherwise name "ml_1" with suffix
        // "?language=de#top" gives "/managed-link/ml_1?language=de#top", which convert then
        // prefixes with the result prefix.
        return managedLinkName == null
                ? null
                : "/managed-link/" + managedLinkName + strSuffix;
    }

    /**
     * Matches on the exact location string, quotes doubled, using the first row. A DfException is
     * printed and yields null, so process then creates a new link.
     */
    private WcmManagedLinkDetails getManagedLinkInfoFromLocation(String location,
            String linkId) throws DfException
    {
        String qryStr = "select r_object_id, object_name, location from "
                + "wcm_managed_link" + " where folder('"
                + "/WebPublisher Configuration/Managed Links" + "')"
                + " and location='" + location.replace("'", "''") + "'";
        IDfQuery query = new DfQuery();
        query.setDQL(qryStr);

        IDfCollection collection = null;
        try
        {
            collection = query.execute(getDfSession(), IDfQuery.DF_READ_QUERY);

            if (collection.next())
            {
                String id = collection.getString("r_object_id");
                String name = collection.getString("object_name");

                // The details take the passed location, which equals the row's location through
                // the query condition, and the asset id from the caller.
                return new WcmManagedLinkDetails(id, name, location, linkId);
            }
            else
            {
                return null;
            }
        }
        catch (DfException e)
        {
            System.out.println(e + " location " + location);
            return null;
        }
        finally
        {
            if (collection != null)
            {
                collection.close();
            }
        }
    }

    /**
     * The prefix is inserted as a regular-expression fragment, not quoted, so its metacharacters
     * act as regex. Unlike the managed-link pattern, the lookahead does not accept end of input:
     * in href="/context-placeholder/site/a.htm", group 1 is "/site/a.htm".
     */
    protected static Pattern getPattern(String prefix)
    {
        // determine the pattern
        if (prefix == null)
        {
            prefix = "/context-placeholder";
        }

        String strPattern = "(?:" + prefix + ")" + "(.*?)" + "(?=(?:\"|'|[)]))";

        return Pattern.compile(strPattern, Pattern.CASE_INSENSITIVE);
    }

    private IWcmAppContext m_wcmAppContext = null;

    /**
     * Id of the object whose relationships are set on each cache miss.
     */
    private String m_parentId = null;

    private ManagedLinkMapByLocation m_managedLinkMapByLocation = null;

    /**
     * Also read by ManagedLinkToPhysicalLocationConvertor when it extracts the locale, so both
     * directions use the same parameter name.
     */
    public static String LANGUAGE = "language";

}
