package com.seldevia.wcm;

import com.seldevia.ci.IAttributeMetadata;
import com.seldevia.ci.ICiService;
import com.seldevia.ci.IDocProcessor;
import com.seldevia.ci.IMetadataSet;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.wcm.type.IWcmCategoryFolder;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class WcmAttributesUtil
{
	/**
	 * Returns the one CISService cached in the app context under SESSION_STATE_CISSERVICE,
	 * creating and initialising it on first use. If init throws, the exception propagates and
	 * nothing is cached, so the next call tries again. Later configuration changes are not picked
	 * up by the cached instance.
	 */
	static public CISService getCISService(IWcmAppContext appContext) throws Exception
	{
		CISService ret = (CISService)appContext.getHashtable().get(SESSION_STATE_CISSERVICE);
		if (ret == null)
		{
			ret = new CISService();
			ret.init(appContext);
			appContext.getHashtable().put(SESSION_STATE_CISSERVICE, ret);
		}
		return ret;
	}

	static private final String	SESSION_STATE_CISSERVICE						= "__sessionstate_CISService__";
	
	/**
	 * Determine whether a date time attribute in the WDK document editing form should be readonly.
	 * @param appContext WcmAppContext to use
	 * @param objectId web content object id
	 * @param strAttrName date attribute name
	 * @return isDateReadOnly
	 * @throws DfException
	 */
	static public boolean isDateReadOnly(IWcmAppContext appContext, IDfId objectId, String strAttrName) throws DfException
	{
		// The date is read-only only when the object is a web doc, multisite is enabled and the
		// label dates differ. A DfException leaves the result false, so the field stays editable.
		boolean isReadOnly = false;
		IDfSession dfSession = null;
		try
		{
			dfSession = appContext.getSessionManager().getSession(appContext.getDocbase()); 
			IWcmConfig configService = appContext.getConfig(dfSession);
			if (WcmUtil.isWebDoc(appContext, objectId) && configService.isMultiSiteEnable())
			{
				if (! isAllDateValuesSame(appContext, objectId, strAttrName))
				{
					isReadOnly = true;
				}
			}
		}
		catch (DfException dfe)
		{
		}
		finally
		{
			if (dfSession!=null)
			{
				appContext.getSessionManager().release(dfSession);			
				dfSession=null;	
			}
		}
		return isReadOnly;
	}
	
	/**
	 * Determine whether a date time attribute in the multisite web content object is null or same
	 * for all the labels
	 * @param appContext WcmAppContext to use
	 * @param docId
	 * @param strAttrName date attribute name
	 * @return isAllDateValuesSame
	 * @throws DfException
	 */
	static public boolean isAllDateValuesSame(IWcmAppContext appContext, IDfId docId, String strAttrName) throws DfException 
	{
		// all values should be same
		boolean isSame = true;
		IDfSession session = null;
		try
		{
			session = appContext.getSessionManager().getSession(appContext.getDocbase());
			IDfPersistentObject theObj = (IDfPersistentObject)session.getObject(docId);

			// if this object has fewer than two effective labels, the values count as the same
            int effectiveLabelCount = theObj.getValueCount("a_effective_label");
            // With zero or one effective label there is nothing to compare against, so the date
            // counts as uniform.
            if (effectiveLabelCount < 2)
            {
            	return true;
            }
			
			// if arraycount of the date attribute is not equal to the labelcount, some translations
			// may have it filled in, others don't have it filled in, so the dates are different, just
			// return false
			int valueCount = theObj.getValueCount(strAttrName);
			// A count mismatch means some labels lack the value. For example, 3 labels with only 2
			// dates filled in returns false without comparing any dates.
			if (valueCount != effectiveLabelCount)
			{
				return false;
			}

			// compare every date value with the first one; if one of them is different, return false,
			// otherwise, it means all the date values are the same for this multisite object
			IDfTime dfFirstTime = theObj.getRepeatingTime(strAttrName, 0);
			// Index 0 is the reference, so comparison starts at 1. For labels with dates [d, d,
			// e], the check stops at index 2 and returns false.
			for (int i = 1; i < effectiveLabelCount; i++)
			{
				IDfTime dfOtherTime = theObj.getRepeatingTime(strAttrName, i);
				if (dfFirstTime.compareTo(dfOtherTime) != 0)
				{
					isSame = false;
					break;
				}
			}
		}
		catch (DfException e)
		{
		}
		finally
		{
			appContext.getSessionManager().release(session);
		}
		return isSame;		
	}

	/*
	 * Determines whether the Name attribute of the object cannot be changed:
	 * published or non-local content, WebPublisher system folders and the
	 * category and supporting template folders directly under the configuration folders.
	 */
	static public boolean isObjectNameReadOnly(IWcmAppContext appContext, IDfId objectId) throws DfException
	{
		IDfSession dfSession = null;
		try
		{
			// Content is handled first and returns on its own. Other kinds are split into
			// editable, always read-only, and path-dependent groups.
			WcmObjectKind objKind = WcmUtil.getObjectKind(appContext, objectId);
			
			if (objKind == WcmObjectKind.CONTENT)
			{
				dfSession = appContext.getSessionManager().getSession(appContext.getDocbase()); 
				IWcmContent theObject = (IWcmContent)appContext.getObject(objectId, IWcmContent.class.getName(), dfSession);

				IWcmConfig wcmConfig = appContext.getConfig(dfSession);
				String stagingSymbol = wcmConfig.getStagingSymbol();
				String expiredSymbol = wcmConfig.getExpiredSymbol();
				// Content in staging or any later state is locked, except when it is expired.
				if (theObject.isStateOnOrAfter(stagingSymbol) && ! theObject.isStateOn(expiredSymbol))
				{
					// readonly
					return true;
				}
				
				WcmTranslationInfo.List translationList = WcmRelationUtil.getTranslationListInfo(theObject);
				int listSize = translationList.size();
				for (int i=0; i< listSize; i++)
				{
					WcmTranslationInfo info =(WcmTranslationInfo)translationList.get(i);
                    String translationID = info.getObjectId().toString();
                    // A single non-local translation locks the name for the whole object. An empty
                    // translation list leaves it editable.
                    if (! WcmUtil.isObjectLocal(dfSession, translationID))
					{
						// no longer local to this session's docbase. readonly
                    	return true;
					}
				}
				return false;
			}
			
			if (objKind == WcmObjectKind.CHANNEL_FOLDER || 
					objKind == WcmObjectKind.CHANNEL || 
					objKind == WcmObjectKind.NON_WCM_CONTENT || 
					objKind == WcmObjectKind.NON_WCM_FOLDER || 
					objKind == WcmObjectKind.CONTENT_TEMPLATE || 
					objKind == WcmObjectKind.RULES_TEMPLATE || 
					objKind == WcmObjectKind.LAYOUT_TEMPLATE || 
					objKind == WcmObjectKind.PUBLISHING_TEMPLATE || 
					objKind == WcmObjectKind.PREVIEW_TEMPLATE )
			{
				return false;
			}

			// WCM ChangeSet, WCM ChangeSet Support Folder, WebPublisher Map Folder, WebPublisher Edition Folder
			// and WCM system folders are read-only
			if (objKind == WcmObjectKind.WCM_FOLDER_MAP ||
					objKind == WcmObjectKind.PUBLIC_SUPPORTING_FOLDER ||
					objKind == WcmObjectKind.PRIVATE_SUPPORTING_FOLDER ||
					objKind == WcmObjectKind.CHANGE_SET_SUPPORTING_FOLDER ||
					objKind == WcmObjectKind.CHANGE_SET_FOLDER ||
					objKind == WcmObjectKind.EDITION ||
					objKind == WcmObjectKind.EDITION_FOLDER ||
					objKind == WcmObjectKind.WCM_SYSTEM_FOLDER)
					{
						// readonly
						return true;
					}
			
			// Only the five folder kinds below get a path. Any kind not listed in any branch falls
			// through to false.
			String strPathName = null;
			//	Categories Sub Folder under Content Templates Folder, 
			//	subfolders of the supporting templates folder
			if (objKind == WcmObjectKind.WCM_CATEGORY)
			{
				strPathName = "/WebPublisher Configuration/Content Templates";
			}
			else
			if (objKind == WcmObjectKind.RULES_TEMPLATE_FOLDER)
			{
				strPathName = "/WebPublisher Configuration/Supporting Templates/Editor Rules";
			}
			else
			if (objKind == WcmObjectKind.LAYOUT_TEMPLATE_FOLDER)
			{
				strPathName = "/WebPublisher Configuration/Supporting Templates/Editor Presentations";
			}
			else
			if (objKind == WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER)
			{
				strPathName = "/WebPublisher Configuration/Supporting Templates/External App Presentations";
			}
			else
			if (objKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER)
			{
				strPathName = "/WebPublisher Configuration/Supporting Templates/Thumbnails";
			}
			
			if (strPathName == null) // no the readonly objects.. we are done
			{
				return false;
			}
			
			// A session is opened only here and in the content branch. Kinds that return earlier
			// never open one, which is why the finally block checks for null.
			dfSession = appContext.getSessionManager().getSession(appContext.getDocbase()); 
			IDfSysObject sysObj = (IDfSysObject)dfSession.getObject(objectId);
			// findString matches whole values of the repeating r_folder_path. Only an exact match
			// of one of the object's paths with strPathName makes it read-only.
			return (sysObj.findString("r_folder_path", strPathName) != -1);
		}
		finally
		{
			if (dfSession!=null)
			{
				appContext.getSessionManager().release(dfSession);			
				dfSession=null;	
			}
		}
	}

	/**
	 * Determine whether the web content object is applicable for automatic metadata
	 * generation by requesting the CPS server.
	 * @param appContext WcmAppContext to use
	 * @param objectId web content object id
	 * @return boolean  return true if the CPS service is enabled
	 *            and the object is a wcm content object and  
	 *            the object's content type is allowed by CPS
	 * @throws DfException
	 */
	static public boolean isCISEnabled(IWcmAppContext appContext, IDfId objectId) throws DfException
	{
		boolean isCISEnabled = false;
		IDfSession dfSession = null;
		try
		{
			dfSession = appContext.getSessionManager().getSession(appContext.getDocbase()); 
			IWcmConfig configService = appContext.getConfig(dfSession);
			String strCisHost = configService.getCpsHost();
			// CPS is considered only when a non-empty host is configured. Any exception, including
			// one from creating the service, yields false.
			if (strCisHost!=null && strCisHost.length()>0)
			{
				CISService cisService = getCISService(appContext);
				if (cisService.isCISApplicable(appContext, objectId))
				{
					isCISEnabled = true;
				}
			}
		}
		catch (Exception dfe)
		{
		}
		finally
		{
			if (dfSession!=null)
			{
				appContext.getSessionManager().release(dfSession);			
				dfSession=null;	
			}
		}
		return isCISEnabled;
	}
	
	static public class CISService implements Serializable 
	{
		/**
		 * The lookup runs only while m_strCISHost is null. If the configuration has no host, it
		 * stays null, and a later init call reads the configuration again.
		 */
		public	void	init(IWcmAppContext appContext) throws Exception
		{
			IDfSession dfSession = null;
			if (m_strCISHost == null)
			{
				try
				{
					dfSession = appContext.getSessionManager().getSession(appContext.getDocbase());
				
					IWcmConfig configService = appContext.getConfig(dfSession);
					m_strCISHost = configService.getCpsHost();
					m_docSetId = getDocSetId(configService.getCpsNodeName(), dfSession);
					m_strCISFormats = configService.getCpsFormats();
				}
				finally
				{
					if (dfSession!=null)
					{
						appContext.getSessionManager().release(dfSession);			
						dfSession=null;	
					}
				}
			}
		}
		
		protected static IDfId getDocSetId(String strCpsNodeName, IDfSession session) throws DfException
		{
			// A null or empty node name returns null without running a query.
			if (strCpsNodeName != null && strCpsNodeName.length() > 0)
			{
				IDfQuery query = new DfQuery();
				// quotes in the node name are doubled to keep the DQL literal intact
				query.setDQL("SELECT r_object_id FROM dm_docset WHERE object_name='" + strCpsNodeName.replace("'", "''") + "'");
				IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
				try
				{
					// Only the first matching docset is returned when several share the name. The
					// collection is closed even if next() or getId() throws.
					if (collection.next())
					{
						return collection.getId(DOCUMENTUM_ID_STR);
					}
				}
				finally 
				{
					collection.close();
				}
			}
			return null;
		}
			
		public Map getParameters(IWcmAppContext appContext, IDfId objectId) 
		{
			// A load factor of 1.0 lets the table fill completely before it grows.
			Map map = new HashMap(101, 1.0F);
			IDfSessionManager sessionManager = appContext.getSessionManager();
			IDfSession dfSession = null;
			
			try
			{
				dfSession = sessionManager.getSession(appContext.getDocbase());			
				IWcmContent wcmContent = (IWcmContent)appContext.getObject(objectId, IWcmContent.class.getName(), dfSession);
				IDfList dfList = wcmContent.getWcmCategoryIds();
				IDfId dfId = null;
				// Only the first category of the content is consulted. Any further categories are
				// ignored.
				if (dfList.getCount() > 0) 
				{
					dfId = dfList.getId(0);
				}
				IDfId docSetId = m_docSetId;
				if (dfId != null)
				{
					IWcmCategoryFolder wcmCategoryFolder = (IWcmCategoryFolder)
						appContext.getObject(dfId, IWcmCategoryFolder.class.getName(), dfSession);
					String strCisNodeName = wcmCategoryFolder.getCpsNodeName();
					IDfId categoryDocSetId = getDocSetId(strCisNodeName, dfSession);
					// The category's docset overrides the configured one only when its node name
					// resolves. Otherwise the configured docset is used, which may itself be null.
					if (categoryDocSetId != null)
					{
						docSetId = categoryDocSetId;
					}
				}			
				IDfClient dfClient = DfClient.getLocalClient();
				ICiService ciService = (ICiService) dfClient.newService(ICiService.class.getName(), sessionManager);
				ciService.initialize(appContext.getDocbase());
				IDocProcessor docProcessor = ciService.getDocProcessor();
				IMetadataSet attributes = docProcessor.suggestAttributes(objectId, docSetId, m_strCISHost);
				// 10 selects the suggested attribute set
				Vector vector = (Vector) attributes.getMetadata(10);
				for (int i = 0; i < vector.size(); i++) 
				{
					IAttributeMetadata attrData = (IAttributeMetadata) vector.get(i);
					// If an attribute name repeats, the later value replaces the earlier one.
					map.put(attrData.getAttrName(), attrData.getString() );
				}
			} 
			catch (DfException dfe)
			{
				Trace.error("WcmAttributesUtil.getParameters() error: ", dfe);
			}
			finally
			{
				if (dfSession!=null)
				{
					sessionManager.release(dfSession);
					dfSession=null;
				}
			}
			return map;
		}

		public boolean isCISApplicable(IWcmAppContext appContext, IDfId objectId) 
		{
			boolean isCISApplicable = false;
			IDfSession dfSession = null;
			try
			{
				WcmObjectKind objKind = WcmUtil.getObjectKind(appContext, objectId);
				if (objKind == WcmObjectKind.CONTENT)
				{
					dfSession = appContext.getSessionManager().getSession(appContext.getDocbase()); 
					IWcmContent wcmContent = (IWcmContent)appContext.getObject(objectId, IWcmContent.class.getName(), dfSession);
					IDfList dfList = wcmContent.getWcmCategoryIds();
					IDfId dfId = null;
					if (dfList.getCount() > 0) 
					{
						dfId = dfList.getId(0);
					}
					
					String[] cpsFormats = m_strCISFormats;
					if (dfId != null)
					{
						IWcmCategoryFolder wcmCategoryFolder = (IWcmCategoryFolder)
							appContext.getObject(dfId, IWcmCategoryFolder.class.getName(), dfSession);
						cpsFormats = wcmCategoryFolder.getCpsFormats();
						// An empty category list falls back to the configured formats. A non-empty
						// list replaces them entirely rather than adding to them.
						if (cpsFormats.length == 0)
						{
							// empty CPS formats means all formats of WCM objects, just use configuration cps formats
							cpsFormats = m_strCISFormats;
						}					
					}
					if (indexOfCISFormats(cpsFormats, wcmContent.getContentType()) >= 0)
					{
						isCISApplicable = true;
					}
				}
			}
			catch (Exception e)
			{
				// treated as not applicable
			}
			finally
			{
				if (dfSession!=null)
				{
					appContext.getSessionManager().release(dfSession);			
					dfSession=null;	
				}
			}
			return isCISApplicable;
		}

		/**
		 * Returns the first index whose entry equals strFormat exactly and case-sensitively, or
		 * -1. A null array also gives -1.
		 */
		protected int indexOfCISFormats(String[] cisFormats, String strFormat)
		{
			int nIndex = -1;
			if (cisFormats != null)
			{
				for (int i = 0; i < cisFormats.length; i++)
				{
					if (cisFormats[i].equals(strFormat)) 
					{
						nIndex = i;
						break;
					}
				}
			}
			return nIndex;
		}
		
		private String 		 m_strCISHost = null;
		private IDfId 		 m_docSetId = null;
		private String[] 	 m_strCISFormats = null;
		
	}

	private static final String	DOCUMENTUM_ID_STR								= "r_object_id";

	/**
	 * Determine whether the new effective date or new expiration date occurs
	 * before the current date. As well as the new expiration date occurs before
	 * the effective date.
	 * Checking is done according to the configurations setting
	 * @param appContext WcmAppContext to use
	 * @param effectiveDate
	 * @param expirationDate 
	 * @param strEffectDateCanBeforeToday "false" to reject an effective date before today, any other non-empty value to allow it
	 * @throws DfException
	 */	
	static public void validateEffectiveNExpirationDates(IWcmAppContext appContext, Date effectiveDate, Date expirationDate, String strEffectDateCanBeforeToday ) throws DfException
	{
			
		boolean effectDateCanBeforeToday = true;
		
		String strAllowEffectiveDateBeforeToday = WcmApplicationConfig.getSetting(ALLOW_EFFECTIVE_DATE_BEFORE_TODAY);
		if (strAllowEffectiveDateBeforeToday != null && strAllowEffectiveDateBeforeToday.length() >0 && 
				   strAllowEffectiveDateBeforeToday.equalsIgnoreCase("false")) {
			effectDateCanBeforeToday = false;
		}

		// The argument overrides the configuration setting whenever it is non-empty. For example,
		// "False" disallows, while "no" or "true" allows. A null or empty argument keeps the
		// configured choice.
		if ( strEffectDateCanBeforeToday != null && 
			 strEffectDateCanBeforeToday.length() > 0 ) {
			if ( strEffectDateCanBeforeToday.equalsIgnoreCase("false") ) {
				effectDateCanBeforeToday = false;
			} else {
				effectDateCanBeforeToday = true;
			}
		}
		
		// The cutoff is ten seconds before now, so a date set to "now" moments earlier is not
		// rejected. For example, if now is 12:00:10, the cutoff is 12:00:00.
		Date today = new Date(System.currentTimeMillis() - 10000);
		
		// A missing effective date is treated as the cutoff itself, which never counts as before
		// it. With both dates null there is nothing to check.
		if (effectiveDate == null) {
			effectiveDate = today;
			if (expirationDate == null) {
				return;
			}
		}
		
		if ( !effectDateCanBeforeToday && 
			 effectiveDate.before(today) ) {
			throw new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_EXPIRATION_BEFORE_TODAY, null, null, null);
		}
		
		// see if expiration date is after effective date
		if (expirationDate != null) {
			// Dates that are equal pass, because before() is strict. Expiration is checked against
			// the effective date first, then against the cutoff.
			if (expirationDate.before(effectiveDate)) {
				throw new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_EXPIRATION_BEFORE_EFFECTIVE, null, null, null);
			}
			
			if (expirationDate.before(today)) {
				throw new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_EXPIRATION_BEFORE_TODAY, null, null, null);
			}
		}
	}
	
	static private final String	ALLOW_EFFECTIVE_DATE_BEFORE_TODAY	= "wcmattributeUtil.alloweffectivedatebeforetoday";
	
	static private final String	CHECK_IS_WEB_SAFE_URL	= "wcmattributeUtil.checkIsTitleWebSafeURL";
	
			
	/**
	 * Accordind to the configured setting value, determine whether to check the title 
	 * is WebSafeURL
	 * @return boolean "true" if the setting value is "true", false otherwise
	 */
	static public boolean checkWebSafeTitleFlag()
	{
		boolean checkIsTitleWebSafeURL = false;
		String strcheckIsTitleWebSafeURL  = WcmApplicationConfig.getSetting(CHECK_IS_WEB_SAFE_URL );
		if (strcheckIsTitleWebSafeURL  != null && strcheckIsTitleWebSafeURL .length() > 0 && 
			strcheckIsTitleWebSafeURL.equalsIgnoreCase("true")) {
			checkIsTitleWebSafeURL = true;
		}
		return checkIsTitleWebSafeURL ;
	}
	
	
}
