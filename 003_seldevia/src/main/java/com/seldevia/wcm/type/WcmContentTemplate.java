/*
 * Manages a content template object: which editing application owns it, how it is copied into new
 * templates or new content, how its work-in-progress and approved version labels change, and how
 * numbered content names are made from runs of '#' in its name. Most relation methods hand this
 * object to WcmRelationUtil. Content creation goes from copyAsContent to getFromObjectBag, which
 * reuses a prepared copy, or else to __copyAsContent, which copies the template, strips its
 * template aspects, points the copy at this template, reassigns categories and retargets
 * translation relations. Auto naming keeps a counter object per chronicle id, checked out inside a
 * transaction with retries. The class-wide m_fillFileName flag is read once at class load and
 * decides how copyAsContent picks names.
 */
package com.seldevia.wcm.type;

import com.seldevia.ci.ICiService;
import com.seldevia.ci.IDocProcessor;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfRelation;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfVersionPolicy;
import com.seldevia.fc.client.internal.IPersistentObjectInternal;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmApplicationConfig;
import com.seldevia.wcm.WcmDefaultWorkflowTemplateInfo;
import com.seldevia.wcm.WcmEditingApp;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;
import com.seldevia.wcm.WcmMarkerInfo;
import com.seldevia.wcm.WcmObjectKind;
import com.seldevia.wcm.WcmRelation;
import com.seldevia.wcm.WcmRelationUtil;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.pb.WcmPageBuilderUtil;
import com.seldevia.wcm.servermethod.WcmServerSideUtilActionHandler;

import java.util.StringTokenizer;

//---------------------------------------------------------------------------
//
//  File     : WcmContentTemplate.java
//
//  Overview : Provides object level support for templates.
//
//---------------------------------------------------------------------------

public class WcmContentTemplate extends WcmDoc implements IWcmContentTemplate {

	//=======================================================================
	//
	// BEGIN - IWcmContentTemplate implementation
	//
	//=======================================================================

	public void assignEditingApp(WcmEditingApp appType) throws DfException {
		// REGULAR_EDITOR clears the marker. RULES_EDITOR sets a description with no encoded rule
		// id, so isRulesEditorAssignedAsEditingApp later finds no prefix and returns false. Any
		// other value changes nothing.
		if (appType == WcmEditingApp.REGULAR_EDITOR)
			removeAssignedEditingApp();
		else if (appType == WcmEditingApp.RULES_EDITOR) {
			WcmRelationUtil.setMarker(this, WcmRelation.RULES_EDITOR, "checked out by web-based rules editor");	
		}
	}
	
	public void removeAssignedEditingApp() throws DfException {
		// Once the marker is gone, getEditingApp falls through to its web HTML, page builder and
		// regular editor checks.
		WcmRelationUtil.removeMarker(this, WcmRelation.RULES_EDITOR);
	}

	/**
	 * Checks run in priority order: a rules editor marker wins over a web HTML template, which
	 * wins over page builder content, and REGULAR_EDITOR is the default.
	 */
	public WcmEditingApp getEditingApp() throws DfException {
		if (WcmRelationUtil.isMarkerSet(this, WcmRelation.RULES_EDITOR))
			return WcmEditingApp.RULES_EDITOR;

		if (isWebHtmlTemplate())
			return WcmEditingApp.WEB_HTML_EDITOR;
		
		// Both conditions are needed: page builder must be enabled in the app context and this
		// object must itself be page builder content.
		if (WcmPageBuilderUtil.isPageBuilderEnabled(getWcmAppContext()) &&
				WcmPageBuilderUtil.isPageBuilderContent(this))
			return WcmEditingApp.PAGE_BUILDER;
		return WcmEditingApp.REGULAR_EDITOR;
		
	}
	
    /**
     * Stores the companion's chronicle id rather than its object id, because
     * isRulesEditorAssignedAsEditingApp compares against the companion's chronicle id. With a null
     * companion, encodeRulesMarker returns "" and the description ends after the period and space.
     */
    public 	void assignRulesEditorAsEditingApp (IDfId companionId) throws DfException {
    	IDfId chId = null;
    	if(companionId != null) {
    		IDfSysObject ruleObject = (IDfSysObject)getSession().getObject(companionId);
    	    chId = ruleObject.getChronicleId();
    	}
    	WcmRelationUtil.setMarker(this, WcmRelation.RULES_EDITOR, 
    			"checked out by web-based rules editor. " + encodeRulesMarker(chId));
    }
    
    /**
     * Returns true only when the marker exists, an id can be decoded from its description, and
     * that id equals the chronicle id of the given companion object.
     */
    public	boolean isRulesEditorAssignedAsEditingApp (IDfId companionId) throws DfException{
    	if (companionId == null) 
    		return false;
    	
    	WcmMarkerInfo marker = WcmRelationUtil.getMarker(this, WcmRelation.RULES_EDITOR);
    	if(marker == null)
    		return false;
    	
    	// decodeRulesMarker takes exactly the 16 characters after the RULES_ID: prefix.
    	IDfId chId = decodeRulesMarker (marker.getDescription()); 
    	if(chId == null || chId.isNull())
    		return false;
    	
    	IDfSysObject ruleObject = (IDfSysObject)getSession().getObject(companionId);
    	if (ruleObject.getChronicleId().equals(chId)) {
    		return true;
    	}
    	return false;
    }
    
	
	public String[] getAutoFormats() throws DfException
	{
		return WcmRelationUtil.getAutoFormats(this);
	}
	
	public void setAutoFormats(String[] formats) throws DfException
	{
		WcmRelationUtil.setAutoFormats(this, formats);
	}
	
	public IDfId copyAsTemplate(String strName, IDfId destinationID) throws DfException{

		// The destination is loaded as a folder so that name uniqueness can be checked there
		// before anything is copied.
		IWcmFolder folderObj = (IWcmFolder)getWcmAppContext().getObject(destinationID, IWcmFolder.class.getName(), getSession());
		// A null or empty name is replaced with a unique name derived from this template's name. A
		// given name that already exists in the folder raises WCM_E_NAME_ALREADY_EXISTS.
		if (strName == null || strName.length() == 0){
			strName = folderObj.getUniqueNewDocName(getObjectName());
		} else if (!folderObj.isDocNameUnique(strName, null)){
			WcmException e = new WcmException (getResourceBundle(), IWcmException.WCM_E_NAME_ALREADY_EXISTS, strName, folderObj.getObjectName(), "");
			throw(e);
		}
		
		IDfId newObjId = copyObject(destinationID);
		IWcmContentTemplate newObj = (IWcmContentTemplate) getWcmAppContext().getObject(newObjId, IWcmContentTemplate.class.getName(), getSession());
		// Returns null if the copy cannot be loaded as a template, and the steps below are
		// skipped.
		if (newObj == null) return null;
		newObj.removeAllMyTemplateFolderRelations();	//turn off fallback templates
		
		// The preview relation is set on the copy explicitly from this template's first preview
		// relation.
		IDfId id = getPreviewId();
		if(id != null)
			newObj.setPreviewId(id);
		
		newObj.setObjectName(strName);

		// The new name is saved first. __markAsWIP__ then swaps the approved label for the WIP
		// label and saves, and the default ACL is applied and saved last.
		newObj.save();
		__markAsWIP__(newObj);
		newObj.setDefaultACL();
		newObj.save();
		// A copy of a template whose fallback is off gets its fallback turned off as well.
		if(!isFallbackOn())
			WcmRelationUtil.turnOffFallback(newObj);
		
		return newObj.getObjectId();
	}
	
	public IDfId copyAsObjectBagContent(IDfId destinationID, String strName) throws DfException
	{
		// Skips the auto naming, fill-file-name handling and object bag lookup of copyAsContent
		// and goes straight to a fresh copy.
		return __copyAsContent(destinationID, strName);
	} 
	
	public IDfId copyAsContent(IDfId destinationID, String strName) throws DfException
	{
		return copyAsContent(destinationID, strName, null);
	} 
	
	public IDfId copyAsContent(IDfId destinationID, String strName, IDfId contentId) throws DfException
	{
		IDfSession session = getSession();
		
		// isAutoNamingOn runs before the flag is tested, so its exception for a non-URL-safe name
		// can occur even when m_fillFileName is false. With the flag false, the name becomes ""
		// whatever the caller passed.
		if (isAutoNamingOn() && m_fillFileName) { 
			 strName = getContentAutoName();
		} else if (!m_fillFileName){
			 strName ="";	// fill file name setting is off
		}
		
		
		if (destinationID != null) {
			IWcmChannelFolder folderObj = (IWcmChannelFolder)getWcmAppContext().getObject(destinationID, IWcmChannelFolder.class.getName(), session);
			// When the flag is on and no name is set yet, the name is made unique within the
			// channel folder, based on the template's own name.
			if ((strName == null || strName.length() == 0) && m_fillFileName){
				strName = folderObj.getUniqueNewDocName(getObjectName());
			}
		} else { 
			if ((strName == null || strName.length() == 0) && m_fillFileName){
				// Without a destination there is no folder to check, so the template's own name is
				// used unchanged.
				strName = getObjectName();
			}
		}
		
		// The temp folder substitution happens after naming, so no uniqueness check is made
		// against the temp folder.
		if (destinationID == null) destinationID = getWcmAppContext().getUserTempFolder(session).getObjectId();  
		IWcmContent newObj = null;
		try {
			// getFromObjectBag also returns null when its query fails, so a lookup error falls
			// back to a fresh copy instead of failing.
			IDfId newTemplObjId = getFromObjectBag(strName, destinationID);
			if (newTemplObjId == null)
				return __copyAsContent(destinationID, strName, contentId);
			else {
				IDfId tempId = getObjectId();
				newObj = (IWcmContent) getWcmAppContext().getObject(newTemplObjId, IWcmContent.class.getName(), session);
				// Same clean-up as in __copyAsContent: the reused object is tied to this template
				// and marked as content, not as a template.
				WcmRelationUtil.removeAllMyTemplateFolderRelations(newObj); //turn off fall back template
				newObj.setDocTemplateId(tempId);
				newObj.setBoolean("a_is_template", false);
				// The login name is read before the save because the server-side setCreator call
				// below needs it.
				String userName = session.getLoginUserName();
				newObj.save();
				if (getWcmAppContext().getConfig(session).getSetCreatorFlag()){
					WcmServerSideUtilActionHandler.setCreator(getWcmAppContext(), newObj.getObjectId(), userName);
					// The object is re-fetched because setCreator changes it on the server, and
					// the local copy would otherwise be stale.
					newObj.fetch("dm_document");
				}
				
				return newObj.getObjectId();
			}
		} catch (DfException e1) {
			// Only an object that was already loaded from the bag is destroyed. Failures before
			// that point are rethrown without clean-up.
			if (newObj != null) {
				newObj.destroy();
				newObj = null;
			}
			throw e1;
		}
		
	} 

	protected IDfId __copyAsContent(IDfId destinationID, String strName) throws DfException
	{
		return __copyAsContent(destinationID, strName, null);
	}
	
	/**
	 * Prepared copies are named from this template's object id, "_vstamp_" and its i_vstamp, so
	 * only a copy made at the template's current vstamp matches. For example, id X at vstamp 3
	 * matches only "X_vstamp_3".
	 */
	public IDfId getFromObjectBag(String newName, IDfId destinationID){
		IDfSession session = getSession();
		IDfCollection collection = null;
		try{
			String templateId = getString("r_object_id");
			String vstamp = getString("i_vstamp");
			String objName = templateId+OBJECT_BAG_VSTAMP+vstamp;
			
			// Hidden and archived documents are excluded, so only usable bag entries are returned.
			String qryStr = "SELECT r_object_id FROM dm_document WHERE FOLDER('"+OBJECT_BAG_FOLDER+"') AND " +
			"object_name='"+objName+"' AND a_is_hidden = false AND a_archive = false";
			IDfQuery query = new DfQuery();
			query.setDQL(qryStr);
			IDfId newId = null;
			collection = query.execute(session, IDfQuery.DF_QUERY);
			// Only the first matching row is used. The match is renamed if a name is given and
			// moved from the bag folder to the destination. Nothing is saved here: copyAsContent
			// saves after its own edits.
			if (collection.next()) {
				newId = collection.getId("r_object_id");
				IWcmContent newDoc = (IWcmContent)getWcmAppContext().getObject(newId, IWcmContent.class.getName(), session);
				if (newName != null) {
					newDoc.setObjectName(newName);
				}
				
				newDoc.unlink(OBJECT_BAG_FOLDER);
				newDoc.link(destinationID.toString());
			}
			collection.close();
			return newId;
		}catch(DfException e){
			// Any repository error closes the collection quietly and returns null, which callers
			// treat as "no prepared copy".
			if (collection != null){
				try{
					collection.close();
				}catch(DfException ee){}
			}			
			
			return null;
		}
	}	
	
	/**
	 * A lifecycle can be applied only to the CURRENT version, only while it is not checked out,
	 * and only while it does not carry the approved label.
	 */
	public void validateApplyLifecycle() throws DfException{
		if (!hasVersionLabel("CURRENT"))
			throw new WcmException(getResourceBundle(), IWcmException.WCM_E_NOT_CURRENT, "apply lifecycle", "", "");
		if (isCheckedOut())
			throw new WcmException(getResourceBundle(), IWcmException.WCM_E_NOOPER_CHECKOUT, getLockOwner(), "", "");
		if (isAvailable()) {
			throw new WcmException(getResourceBundle(), IWcmException.WCM_E_STATE_NOT_ALLOWED, getObjectName(), getCurrentStateName(), "");
		}
	}
	
	public void applyLifecycle(IDfId policyId) throws DfException
	{
		validateApplyLifecycle();
		// The policy is attached on the server in state "0". fetch("") then reloads this object so
		// it reflects the server-side change.
		WcmServerSideUtilActionHandler.attachPolicy(getWcmAppContext(), getObjectId(), policyId, "0");
		fetch("");
	}	
	
	@Override
	public IDfId performPreCheckout() throws DfException{

		// An object that is already checked out is returned as is, with no version handling.
		if (isCheckedOut())
			return getObjectId();
			
		validateCheckoutOnlyCurrent();
		
		IDfSession session = getSession();
		IWcmConfig wcmConfig = getWcmAppContext().getConfig(session);
		
		//	Need to check in a new version if this one is approved
		if(hasVersionLabel(wcmConfig.getApprovedSymbol()))
		{
			// An approved version is never edited directly. It is checked out and checked straight
			// back in as the next major version labelled CURRENT; for example, a next major label
			// of 3.0 gives "3.0,CURRENT". That version is marked WIP, and its id is returned for
			// the caller to work on.
			IDfVersionPolicy versionPolicy = getVersionPolicy();
			String newVersion = versionPolicy.getNextMajorLabel();
			
			checkout();
			IDfId newObjId = checkin(false, newVersion + ",CURRENT");
			IWcmContentTemplate newObj = (IWcmContentTemplate)getWcmAppContext().getObject(
					newObjId, IWcmContentTemplate.class.getName(), session); 
			newObj.mark(wcmConfig.getWipSymbol());
			newObj.save();
			return newObj.getObjectId();
		}else
			return getObjectId();
	}
	
	@Override
	public void performPostCheckin() throws DfException {
		// After checkin, a version without the WIP label is flagged as a template again and given
		// the WIP label. A version that already has it keeps its flags.
		setControllingApp();
		IWcmConfig wcmConfig = getWcmAppContext().getConfig(getSession());
		String strWipLabel = wcmConfig.getWipSymbol();
		if (!hasVersionLabel(strWipLabel)) {
			setBoolean("a_is_template", true);
			mark(strWipLabel);
		}
		smartSave();
	}
	
	public void makeAvailable() throws DfException
	{
		// Only adds the approved label. An existing WIP label is left in place, and nothing is
		// saved if the object is already approved.
		IWcmConfig wcmConfig = getWcmAppContext().getConfig(getSession());
		String approvedLable = wcmConfig.getApprovedSymbol();
		if (!hasVersionLabel(approvedLable))
		{
			mark(approvedLable);
			save();
		}
	}
	
	public void makeUnavailable() throws DfException
	{
		IWcmConfig wcmConfig = getWcmAppContext().getConfig(getSession());
		String approvedLable = wcmConfig.getApprovedSymbol();
		String wipLable = wcmConfig.getWipSymbol();
		// isDirty makes sure the save happens only if a label was actually removed or added.
		boolean isDirty = false;
		if (hasVersionLabel(approvedLable))
		{
			unmark(approvedLable);
			isDirty = true;
		}
		if ( !hasVersionLabel(wipLable))
		{
			mark(wipLable);
			isDirty = true;
		}
		if ( isDirty)
		{
			save();
		}
	}

	public boolean isAvailable() throws DfException{
		// Availability means only that the configured approved label is present on this version.
		IWcmConfig wcmConfig = getWcmAppContext().getConfig(getSession());
		String approvedLable = wcmConfig.getApprovedSymbol();
		if (hasVersionLabel(approvedLable))
			return true;
	
		return false;
	}	
	
	//----------------------------------------------------------
	//
	// WcmTemplateRelationInfo 
	//
	//----------------------------------------------------------
	
	public WcmTemplateRelationInfo.List getAllRulesTemplatesInfo() throws DfException
	{
		// These locale-keyed relation methods all delegate to WcmRelationUtil with this object as
		// the parent; the layout variants also take a format.
		return WcmRelationUtil.getAllRulesTemplatesInfo(this);
	}
	
	public void setRulesTemplateId(IDfId templateId, String strLocale) throws DfException
	{
		WcmRelationUtil.setRulesTemplateId(this, templateId, strLocale);
	}
	
	public void removeRulesTemplateId(String strLocale) throws DfException
	{
		WcmRelationUtil.removeRulesTemplateId(this, strLocale);
	}
	
	public void removeAllRulesTemplateIds() throws DfException
	{
		WcmRelationUtil.removeAllRulesTemplateIds(this);
	}
	
	public WcmTemplateRelationInfo.List getAllPublishingTemplatesInfo() throws DfException
	{
		return WcmRelationUtil.getAllPublishingTemplatesInfo(this);
	}
	
	public void setPublishingTemplateId(IDfId templateId, String strLocale) throws DfException
	{
		WcmRelationUtil.setPublishingTemplateId(this, templateId, strLocale);
	}
	
	public void removePublishingTemplateId(String strLocale) throws DfException
	{
		WcmRelationUtil.removePublishingTemplateId(this, strLocale);
	}

	public void removeAllPublishingTemplateIds() throws DfException
	{
		WcmRelationUtil.removeAllPublishingTemplateId(this);
	}	
	
	public WcmTemplateRelationInfo.List getAllLayoutTemplatesInfo() throws DfException
	{
		return  WcmRelationUtil.getAllLayoutTemplatesInfo(this);
	}
	
	public String getLayoutTemplateFormat(IDfId templateId) throws DfException
	{
		return WcmRelationUtil.getLayoutTemplateFormat(this, templateId); 
	}
	
	public void setLayoutTemplateId(IDfId templateId, String strRealtionFormat, String strLocale, String strDescription) throws DfException
	{
		WcmRelationUtil.setLayoutTemplateId(this, templateId, strRealtionFormat, strLocale, strDescription);
	}

	public void removeLayoutTemplateId(String strFormat, String strLocale) throws DfException
	{
		WcmRelationUtil.removeLayoutTemplateId(this, strFormat, strLocale);
	}

	public void removeAllLayoutTemplateIds() throws DfException
	{
		WcmRelationUtil.removeAllLayoutTemplateIds(this);
	}
	
	//-------------------------------------------------
	//
	// WcmDefaultWorkflowTemplateInfo
	//
	//-------------------------------------------------
	public WcmDefaultWorkflowTemplateInfo getDefaultWorkflowTemplateInfo() throws DfException{
		return WcmRelationUtil.getDefaultWorkflowTemplateInfo(this);
	}
	
	public void setDefaultWorkflowTemplateInfo(IDfId workflowId, boolean isMandatory) throws DfException{
		// The workflow id and its mandatory flag are wrapped in one info object and stored
		// together.
		WcmDefaultWorkflowTemplateInfo info = new WcmDefaultWorkflowTemplateInfo(workflowId, isMandatory);
		WcmRelationUtil.setDefaultWorkflowTemplateInfo(this, info);
	}
	
	public void removeDefaultWorkflowTemplateId() throws DfException{
		WcmRelationUtil.removeDefaultWorkflowTemplateId(this);
	}
	
	//-----------------------------------------------------
	//
	// Approved Versions of the Template
	//
	//-----------------------------------------------------
	public IDfList getApprovedVersions() throws DfException {
		
		// A version row is included if it carries the approved label, or if one of its numeric
		// labels has a major number at least 1 lower than the previous numeric label read.
		// prevMajorNumber carries across rows in collection order. For example, rows labelled 3.0,
		// 2.1 and 1.0 in that order include 2.1 and 1.0.
		IDfList retList = new DfList();
		
		// Get the Approved Label
		String approvedSym = getWcmAppContext().getConfig(getSession()).getApprovedSymbol();
		IDfCollection versionsOfObjs = getVersions(null);
		boolean foundApproved = false;
		int curMajorNumber = 0;
		int prevMajorNumber = -1; // set to negative as first number can be 0
		while (versionsOfObjs.next()) {
			foundApproved = false;
			String labels = versionsOfObjs.getAllRepeatingStrings("r_version_label", "#+#");
			// StringTokenizer treats '#' and '+' each as a single delimiter, so the joined labels
			// are split on either character.
			StringTokenizer strTokenizer = new StringTokenizer(labels, "#+#");
			while (strTokenizer.hasMoreTokens()) {
				String aLabel = strTokenizer.nextToken();
				if (aLabel.equals(approvedSym)) {
					// this object contains the APPROVED label in it
					foundApproved = true;
				}
				// assumption: 1st atttribute is gonna contain a number
				// that would indicate where there was a prev approved version
				if (Character.isDigit(aLabel.charAt(0))) {
					// A label that starts with a digit but has no dot is skipped for the major
					// number comparison.
					int dotIndex = aLabel.indexOf('.');
					if ( dotIndex != -1) {	//Found
						curMajorNumber = Integer.parseInt(aLabel.substring(0, dotIndex));
						
						// add in the object id only if the difference between prev major number and the current major number is at least 1
						if ((prevMajorNumber - curMajorNumber) >= 1) {
							foundApproved = true;
					 	}
						prevMajorNumber = curMajorNumber; // save major number for comparison with the next one
					}
				}
			}
			if (foundApproved)
				retList.appendId(versionsOfObjs.getId("r_object_id"));
		}
		versionsOfObjs.close();
		return retList;
	}
	
	//---------------------------------------------------------------------------
	//
	// Return the list of Content IDs that use this template,
	// if Content Locale is provided, will check for only docs of this locale
	// Else, will return a list of all parent_ids of all those docs
	//
	//---------------------------------------------------------------------------
	public IDfList getUsedByContentIds(String contentLocale) throws DfException {
		// With a locale, returns the ids of documents in that language that have a DOC_TEMPLATE
		// relation to this template. Without one, returns every parent id of those relations. Both
		// queries keep only documents with a WIP, staging, approved or active label.
		IDfQuery qry = new DfQuery();
		IDfSession session = getSession();
		IDfList retList = new DfList();
		String myObjID = getObjectId().getId();
		IWcmConfig wcmConfig = getWcmAppContext().getConfig(getSession());

		// Prepare a Valid State clause
		String validStateClause = " and any d.r_version_label in ('"  
			+ wcmConfig.getWipSymbol() + "','"
			+ wcmConfig.getStagingSymbol() + "','"
			+ wcmConfig.getApprovedSymbol() + "','"
			+ wcmConfig.getActiveSymbol() + "')";
		
		String idAttr, qryStr;
		if (contentLocale != null && contentLocale.length() > 0) { 
			idAttr = "objectid";
			// Single quotes in the locale are doubled so that the value stays inside its DQL
			// string literal. The (ALL) clause lets non-current versions match too.
			qryStr = "select DISTINCT d.r_object_id as objectid from dm_document (ALL) d where d.language_code = '" + contentLocale.replace("'", "''") + "' " + 
				validStateClause + 
				" and d.r_object_id in " +
				"(select parent_id from dm_relation r " +
				"where r.child_id=ID('" + myObjID + "') and r.relation_name='" + WcmRelation.DOC_TEMPLATE + "')";
		}	else {
			idAttr = "parentid";
			qryStr ="select distinct r.parent_id as parentid from dm_relation r, dm_document (ALL) d  " +
				"where r.child_id=ID('" + myObjID + "') and r.relation_name='" + WcmRelation.DOC_TEMPLATE + "'" + 
				" and r.parent_id = d.r_object_id" +
				validStateClause;
		}
		
		qry.setDQL(qryStr);
		// DF_READ_QUERY is used because both queries only read. The same id column name is read
		// from each row as the query form requires.
		IDfCollection col = qry.execute(session, IDfQuery.DF_READ_QUERY);
		while (col.next())
			retList.appendId(col.getId(idAttr));

		col.close();
		
		return retList;
	}
	

	public void mirror(IDfId folderId, boolean bTurnOnTransaction) throws DfException{
		// The name must be unique in the target folder before the template is linked there,
		// otherwise WCM_E_NAME_ALREADY_EXISTS is thrown.
		String name = getObjectName();
		IWcmFolder folderObj = (IWcmFolder)getWcmAppContext().getObject(folderId, IWcmFolder.class.getName(), getSession());
		if (!folderObj.isDocNameUnique(name, null)){
			WcmException e = new WcmException(getResourceBundle(), IWcmException.WCM_E_NAME_ALREADY_EXISTS, name, folderObj.getObjectName(), "");
			throw e;
		} 
		super.link(folderId.toString());
		saveLock();
	}
	
	public void removeMirror(IDfId folderId, boolean bTurnOnTransaction) throws DfException{
		// Unlinks the template from the given folder and persists the change with saveLock.
		super.unlink(folderId.toString());	
		saveLock();
	}
	
	public boolean isDynamicContent() throws DfException
	{
		return WcmRelationUtil.isDynamicContent(this);
	}
	
	public void setDynamicContentFlag(boolean bDynamic) throws DfException
	{
		WcmRelationUtil.setDynamicContentFlag(this, bDynamic);
	}	
	
	public WcmTemplateRelationInfo.List getApplicableLayoutTemplateInfo() throws DfException
	{ 
		// Layout templates apply only to xml content, and null is returned for any other content
		// type.
		if(!getContentType().equals("xml"))
			return null;
		return WcmRelationUtil.getApplicableTemplateInfo(this, getAllLayoutTemplatesInfo());
	}
	
	public WcmTemplateRelationInfo.List getApplicablePublishingTemplateInfo() throws DfException
	{
		// Publishing templates apply only to non-xml content, the opposite of
		// getApplicableLayoutTemplateInfo.
		if(getContentType().equals("xml"))
			return null;
		
		return WcmRelationUtil.getApplicableTemplateInfo(this, getAllPublishingTemplatesInfo());
	}

	public WcmTemplateRelationInfo getApplicableRulesTemplateInfo() throws DfException
	{
		return WcmRelationUtil.getApplicableRulesTemplateInfo(this, getAllRulesTemplatesInfo());
	}	
	
	public boolean isFallbackOn() throws DfException
	{
		return WcmRelationUtil.isFallbackOn(this);
	}

	public void setFallbackFlag(boolean state) throws DfException
	{
		// The flag is turned into the matching WcmRelationUtil on or off call.
		if (state)
			turnOnFallback();
		else
			turnOffFallback();
	}
	
	private void turnOnFallback() throws DfException
	{
		WcmRelationUtil.turnOnFallback(this);
	}
	
	private void turnOffFallback() throws DfException
	{
		WcmRelationUtil.turnOffFallback(this);			
	}
	
	public void setPreviewId(IDfId previewId) throws DfException
	{
		// Existing preview relations are removed first, so this setter leaves exactly one.
		WcmRelationUtil.removeChildRelatives(this, WcmRelation.PREVIEW_TEMPLATE);
		WcmRelationUtil.setTemplateId(this, previewId, WcmRelation.PREVIEW_TEMPLATE, null, null, null);
	}
	
	public IDfId getPreviewId() throws DfException
	{
		// Returns the id of the first preview relation, or null when there is none.
		WcmTemplateRelationInfo.List previewList = WcmRelationUtil.getAllTemplatesInfo(this, WcmRelation.PREVIEW_TEMPLATE);
		if(previewList == null || previewList.size() == 0)
			return null;
		
		WcmTemplateRelationInfo info  = (WcmTemplateRelationInfo)previewList.get(0);
		return info.getId();
	}
	
	public void removeAllMyTemplateFolderRelations() throws DfException
	{
		
		// Delegates to WcmRelationUtil; copyAsTemplate calls this on each new copy.
		WcmRelationUtil.removeAllMyTemplateFolderRelations(this);	
		
	}
	
//--------------------------------------------------------------------
// Finds out if template name has #s in it.  If so, auto-naming is on 
// for contents using this template
//--------------------------------------------------------------------
	public boolean isAutoNamingOn() throws DfException{
		String templateName = getObjectName();
		// A name without '#' means auto naming is off.
		if (templateName.indexOf("#") < 0) return false;
		else {
			// Each '#' is replaced by a plain letter before the URL-safety check, so only the
			// other characters in the name can fail it.
			String templateNameWOPound = templateName.replace('#', 'P');
			if (WcmUtil.isNameURLSafe(templateNameWOPound) == false)
				throw new WcmException(getResourceBundle(), IWcmException.WCM_E_CANNOT_GET_URLSAFE_AUTO_NAME, templateName, null, null); // Invalid name char in template
			return true;
		}
	}
	
//--------------------------------------------------------------------
//                                                                    
// This function returns the next available content name based on the 
// #s in template                                                         
//--------------------------------------------------------------------
	public String getContentAutoName() throws DfException {
		IDfSession session = getSession();
		IDfSessionManager sessionManager = getWcmAppContext().getSessionManager();
		String templateName = getObjectName();
		
		// This shld not happen, just checking
		if (templateName.indexOf("#") < 0){
			return templateName;
		}
		else{
			// One wcm_auto_naming counter object per template chronicle id is shared by all
			// versions of the template and by all users.
			String qualification = "wcm_auto_naming where template_id ='"+getChronicleId().toString()+"'";
			IDfSysObject wcmAutoNamingObj = (IDfSysObject)session.getObjectByQualification(qualification);
			// if there's no such object, create a new one
			if (wcmAutoNamingObj == null)
			{
				// Created on first use with last_number 0, so the first generated name uses 1.
				wcmAutoNamingObj = createWcmAutoNamingObj();
			}
		
			sessionManager.beginTransaction();
			
			// the algorithm to get a  new name is modified to 
			// do a few checkout trials before giving up
			// Assumption: If another user is checking out the wcm auto naming table, the aother checkout should complete in a 
			// few seconds which is far less than
			// 70*200(wait interval)ms = 14 secs, at the most.
			int maxTrial = MAX_TRIAL_FOR_CHECKEDOUT_AUTO_NAMING_OBJ;
			int i=0;
			boolean isCheckout = true;
			try {
				for (; i<maxTrial; ++i) {
					// The counter is re-read on each try so that a checkout released by another
					// session is seen.
					wcmAutoNamingObj= (IDfSysObject)session.getObjectByQualification(qualification);
					isCheckout = wcmAutoNamingObj.isCheckedOut();		
					if(!isCheckout) {
						wcmAutoNamingObj.checkout();
						break;
					}
					
					try{
						new java.lang.Thread();
						//wait for 200 ms
						Thread.sleep(200);
					}catch(InterruptedException ie){
						// An interrupted sleep stops the retries, and isCheckout stays true, so
						// the exception below is thrown.
						break;
					}	
										
				}
				
				if (isCheckout)	{	// could not get a name, throw an exception
					throw new WcmException(getResourceBundle(), IWcmException.WCM_E_CANNOT_GET_AN_AUTO_NAME, templateName, null, null);
				}
		
				// Increment and checkin happen inside the transaction. For example, last_number 4
				// becomes 5, and the template name "item##.xml" produces "item05.xml".
				int lastNumber = wcmAutoNamingObj.getInt("last_number");	
				lastNumber++;
				wcmAutoNamingObj.setInt("last_number", lastNumber);
				wcmAutoNamingObj.checkin(false, "");
				sessionManager.commitTransaction();
				
				String returnName = convertToAutoName(templateName, lastNumber);
				return returnName;
				
			} catch (DfException dfe) {
				// Repository errors abort the transaction so the counter change and the checkout
				// are not left half done.
				sessionManager.abortTransaction();	
				throw dfe;
			}
		}	
	}
	
	
	public boolean isNewDocNameUnique(String name) throws DfException
	{
		// Only folders of kind WCM_CATEGORY are checked; other folders this template is linked to
		// are ignored. The method returns false at the first conflict.
		int folderCount = getFolderIdCount();
		for(int indx = 0; indx < folderCount; ++indx)
		{
			IDfId folderId = getFolderId(indx);
			IWcmAppContext appContext = getWcmAppContext();
			if (WcmUtil.getObjectKind(appContext, folderId) == WcmObjectKind.WCM_CATEGORY)
			{
				IWcmFolder wcmFolder = (IWcmFolder)appContext.getObject(folderId, IWcmFolder.class.getName(), getSession());
				if (!wcmFolder.isDocNameUnique(name, null))
				{
					return false;
				}
			}
		}
		return true;
	}	
	
	//=======================================================================
	//
	// END - IWcmContentTemplate implementation
	//
	//=======================================================================
		
	//=======================================================================
	//
	// BEGIN - local functions
	//
	//=======================================================================

	private static void __markAsWIP__(IWcmContentTemplate __contentTemplate) throws DfException
	{
		// Removes the approved label if present, adds the WIP label and saves, so the template is
		// no longer available.
		IWcmAppContext appContext = ((IWcmTypedObject)__contentTemplate).getWcmAppContext();
		IWcmConfig wcmConfig = appContext.getConfig(__contentTemplate.getSession());
		String approvedLable = wcmConfig.getApprovedSymbol();
		String wipLable = wcmConfig.getWipSymbol();
		try{
			if (__contentTemplate.hasVersionLabel(approvedLable))
				__contentTemplate.unmark(approvedLable);
		} catch (DfException e){
			throw e;
		}	
		__contentTemplate.mark(wipLable);
		__contentTemplate.save();
	}	

	//--------------------------------------------------------------------
	//
	//  This function creates a new auto naming object in the WCM
	// temp folder
	//
	//--------------------------------------------------------------------
	protected IDfSysObject createWcmAutoNamingObj() throws DfException
	{
		IDfSession session = getSession();
		// The counter starts at 0 under this template's chronicle id and name, and it is linked
		// into the WCM temp folder.
		IDfSysObject wcmAutoNamingObj = (IDfSysObject)session.newObject("wcm_auto_naming");
		wcmAutoNamingObj.setId("template_id", getChronicleId());
		wcmAutoNamingObj.setInt("last_number", 0);
		wcmAutoNamingObj.setString("a_controlling_app", "dm_wcm");
		wcmAutoNamingObj.setObjectName(getObjectName());
		IDfPersistentObject folderObj = session.getObjectByPath(WCM_TEMP_FOLDER);
		String folderIdStr = folderObj.getString("r_object_id");
		wcmAutoNamingObj.link(folderIdStr);

		// The default ACL is applied only when the configuration has one; otherwise the new object
		// keeps the ACL it was created with.
		IDfACL acl = getWcmAppContext().getConfig(session).getDefaultACLObject();
		if (acl != null){
			wcmAutoNamingObj.setACL(acl);
		}

		// Saved at once so that getContentAutoName's qualification lookup can find it.
		wcmAutoNamingObj.save();

		return wcmAutoNamingObj;
	}
	

	//--------------------------------------------------------------------
	//
	// Copies this template into a new content object (or reuses the
	// given one), removing template aspects and copying the template's
	// category assignments to it.
	//
	//--------------------------------------------------------------------	
	protected IDfId __copyAsContent(IDfId destinationID, String strName, IDfId contentId) throws DfException
	{
		IWcmContent newObj = null;
		try {
			IDfSession session = getSession();
			IDfId newObjId = contentId;
			
			// A non-null, non-empty contentId is reused instead of copying the template. If later
			// steps fail, that reused object is destroyed as well.
			if (contentId == null || contentId.isNull()) { 
				newObjId = copyObject(destinationID);
			}
			if (newObjId == null) return null;
			
			// Template aspects are stripped and saved before the typed wrapper is loaded, so the
			// wrapper reflects the stripped object.
			removeTemplateAspects(newObjId);
				
			newObj = (IWcmContent) getWcmAppContext().getObject(newObjId, IWcmContent.class.getName(), session);
 
			// if a new name was specified
			if (strName != null) {
				newObj.setObjectName(strName);  
			}	

			IDfId tempId = getObjectId();
			
			newObj.removeAllMyTemplateFolderRelations();
			newObj.setDocTemplateId(tempId);
			newObj.setBoolean("a_is_template", false);
			   // Errors while reading or removing the approved label are ignored, so the copy goes
			   // ahead without it.
			   try{
				String approvedLabel = getWcmAppContext().getConfig(session).getApprovedSymbol();
				   if (newObj.hasVersionLabel(approvedLabel))
				       newObj.unmark(approvedLabel);
			   }catch(DfException e) {
			       // No version label to remove, do nothing...
			   }
			   // Status is cleared so the content does not inherit the template's status.
			   newObj.setStatus("");
			newObj.save();
		
			// Category assignments are copied only after the save, once the new object is
			// persisted.
			copyCategoryRelations(newObjId);
		
		    // An object attached to a lifecycle policy is promoted once from its current state.
		    if ( newObj.getPolicyName() != null && newObj.getPolicyName().length() != 0) {
			  newObj.promote("", false, false);    
		    }	

		    // if Fall back is off, then make sure that the new object is the TRANSLATION_OF the source object
			if (!isFallbackOn()) {
				// When fallback is off, each DM_TRANSLATION_OF relation whose child is this
				// template is moved to point at the new content object.
				IDfCollection collection = newObj.getChildRelatives("DM_TRANSLATION_OF");
				try {
					while (collection.next()) {
						IDfId rid = collection.getId("r_object_id");
						IDfRelation relationObj = (IDfRelation) session.getObject(rid);
						if (relationObj.getChildId().equals(tempId)) {
							relationObj.setChildId(newObj.getObjectId());
							relationObj.save();
						}
					}
				} finally {
					try{
						collection.close();
					}catch(DfException dfe){}
				}
			}
		} catch (DfException e1) {
			// On a repository error the half-built content object is destroyed and the error is
			// rethrown.
			if (newObj != null) {
				newObj.destroy();
				newObj = null;
			}
			throw e1;
		}
		
		return newObj.getObjectId();
	}
	
	//--------------------------------------------------------------------
	//
	// Cloned from __copyAsContent, but for duplicate import instead of 
	// Copy as Content
	//
	//--------------------------------------------------------------------	
	protected IDfId __copyImportedContent(IDfId destinationID, String strName, IDfId newObjId) throws DfException
	{
		// The same steps as __copyAsContent for an object that already exists; no copy is made and
		// no template aspects are removed. newObjId must identify an existing object.
		IWcmContent newObj = null;
		try {
			
			IDfSession session = getSession();
			
			newObj = (IWcmContent) getWcmAppContext().getObject(newObjId, IWcmContent.class.getName(), session);
			// if a new name was specified
			if (strName != null) {
				newObj.setObjectName(strName);  
			}
			
			IDfId tempId = getObjectId();
			
			newObj.removeAllMyTemplateFolderRelations();
			newObj.setDocTemplateId(tempId);
			newObj.setBoolean("a_is_template", false);
			   try{
				String approvedLabel = getWcmAppContext().getConfig(session).getApprovedSymbol();
				   	if (newObj.hasVersionLabel(approvedLabel))
			    	   newObj.unmark(approvedLabel);
			   }catch(DfException e) {
			       // No version label to remove, do nothing...
			   }
			   newObj.setStatus("");
			newObj.save();
		
			copyCategoryRelations(newObjId);
		
		    // Promotion happens only for an object with a non-empty policy name, as in
		    // __copyAsContent.
		    if ( newObj.getPolicyName() != null && newObj.getPolicyName().length() != 0) {
			  newObj.promote("", false, false);    
		    }	
			
		    // if Fall back is off, then make sure that the new object is the TRANSLATION_OF the source object
			if (!isFallbackOn()) {
				IDfCollection collection = newObj.getChildRelatives("DM_TRANSLATION_OF");
				try {
					while (collection.next()) {
						IDfId rid = collection.getId("r_object_id");
						IDfRelation relationObj = (IDfRelation) session.getObject(rid);
						if (relationObj.getChildId().equals(tempId)) {
							relationObj.setChildId(newObj.getObjectId());
							relationObj.save();
						}
					}
				} finally {
					try{
						collection.close();
					}catch(DfException dfe){}
				}
			}
		} catch (DfException e1) {
			if (newObj != null) {
				newObj.destroy();
				newObj = null;
			}
			throw e1;
		}
		
		return newObj.getObjectId();
		
	}

	//--------------------------------------------------------------------
	//
	// Given a copied object, reappend the categories on the source object 
	// to the target
	//
	//--------------------------------------------------------------------
	private void copyCategoryRelations(IDfId objId) throws DfException { 
		IDfSession session = getSession();
		IDocProcessor docProcessor = null; 
		
		IDfQuery query = new DfQuery();
		// Selects the categories assigned to this template's chronicle id whose assign_status
		// starts with "assigned".
		query.setDQL("SELECT parent_id from dm_category_assign where child_id = '" + getChronicleId().getId() + "' AND assign_status LIKE 'assigned%'");
		IDfCollection collection = query.execute(session, IDfQuery.DF_QUERY); 
		try {
			while ( collection.next() ) { 
				// The categorization service is started only when at least one category row
				// exists, and only once per call.
				if ( docProcessor == null ) { // Only get an instance of the Categorization Engine if there 
					// categories to attach
				    ICiService ciService = (ICiService) getWcmAppContext().getService( ICiService.class.getName() );
				    ciService.initialize(session.getDocbaseName());
				    docProcessor = ciService.getDocProcessor();	    			    
				} 
				// Each category is assigned manually to the target object in the name of the
				// current login user.
				docProcessor.manualAssign(objId, collection.getId("parent_id"), session.getLoginUserName(), false);
			}
		} finally {
			try{
				collection.close();
			} catch (DfException dfe) {
				// Errors while closing the collection are traced, not thrown, so they do not hide
				// an earlier failure or a successful result.
				Trace.println(dfe.getMessage());
			}
		}
	}

//--------------------------------------------------------------------
//Name template: product#.txt results: product1.txt, product2.txt, product12.txt...
//Name template: product####.txt results: product0001.txt, product0002.txt...
//--------------------------------------------------------------------
	
	protected static String convertToAutoName(String templateName, int lastNumber){
		// Each run of '#' is replaced by the number, zero-padded to the length of the run; a
		// longer number is kept in full. For example, "doc##-#.txt" with 7 gives "doc07-7.txt",
		// and "a#" with 12 gives "a12".
		String autoName = "";
		int startIndex=0;
		int endIndex=-1;
		int nextIndex=0;
		int poundLength=0;
		String addString;
		int numberLength = 0;
		int addLength = 0;
		char checkChar;
		
		String numberStr = Integer.toString(lastNumber);
		addString = numberStr;
		numberLength = numberStr.length();
		addLength = numberLength;
		
		endIndex = templateName.indexOf("#", startIndex);
		
		while (endIndex > -1){
			nextIndex = endIndex;
			// Counts the consecutive '#' characters from endIndex, stopping at the first other
			// character or at the end of the string.
			do {
				checkChar = templateName.charAt(nextIndex);

				if ('#' == checkChar) {
					poundLength++;
				}
				
				nextIndex++;

			} while ('#' == checkChar && nextIndex < templateName.length());
			
			// now see if we have to prepend 0s.
			// could possibly do something more elegant here
			// but this way is more straightforward
			while (addLength < poundLength) {
				addLength++;
				addString = "0" + addString;
			}
			
			// now see if we have to add stuff to the front.
			if (startIndex < endIndex) {
				autoName += templateName.substring(startIndex, endIndex);
			}
			
			autoName += addString; //add numbers
			// Moves past the run. The padding variables are reset because each run is padded on
			// its own.
			startIndex = endIndex + poundLength;
			endIndex = -1;
			
			poundLength = 0;
			addLength = numberLength;
			addString = numberStr;

			if (startIndex < templateName.length()) {
				endIndex = templateName.indexOf("#", startIndex);
			}
		}
		
		// see if we have to append the last part of the filename
		if (startIndex < templateName.length()) {
			// Appends the text after the last run, such as the ".txt" extension.
			autoName += templateName.substring(startIndex);
		}
		
		return autoName;
	}
	
	//---------------------------------------------------------------------
	// 
	// Encodes rulesId into a description string to be used when setting 
	// rules editor marker
	//
	//---------------------------------------------------------------------
	private String encodeRulesMarker(IDfId rulesId) {
		if(rulesId == null) return "";
		// Produces "RULES_ID:" followed by the id's string form, or "" for a null id.
		return ENCODE_RULE_ID + rulesId;		
	}

	//---------------------------------------------------------------------
	//
	// Decodes ruleID from the given marker description string and returns
	// null if not found
	//
	//---------------------------------------------------------------------
	private IDfId decodeRulesMarker(String markerDesc) {
		// Returns null for an empty description or one without the prefix. Otherwise it builds an
		// id from the 16 characters that follow the prefix.
		if (markerDesc == null || markerDesc.length() == 0) return null;
		int inx = markerDesc.indexOf(ENCODE_RULE_ID);
		
		if (inx == -1) return null;

		int begInx = inx + ENCODE_RULE_ID.length();
		IDfId rulesId = new DfId(markerDesc.substring(begInx, begInx+16));
		
		return rulesId;
	}
	
	private void removeTemplateAspects(IDfId objId) throws DfException{
		boolean isExecuted = false;
		IPersistentObjectInternal obj = (IPersistentObjectInternal)getSession().getObject(objId);
		IDfList list = obj.getAspects();
		for (int i=0;i<list.getCount();i++){
			String aspectName = (String)list.get(i);
			// Every aspect whose name ends in "Template" is detached. The object is saved only if
			// at least one was removed.
			if (aspectName.endsWith("Template")){ 
				obj.detachAspect(aspectName);
				isExecuted = true;
			}
		}
		if (isExecuted){
			obj.save();
		}
	}

	//=======================================================================
	//
	// END - local functions
	//
	//=======================================================================	
	
	//=======================================================================
	//
	// BEGIN - static variables
	//
	//=======================================================================
	private static final String OBJECT_BAG_VSTAMP = "_vstamp_";
	/**
	 * Repository folder where getFromObjectBag looks for prepared copies of templates.
	 */
	private static final String OBJECT_BAG_FOLDER = "/WebPublisher Configuration/Object Bag";

	/**
	 * Folder that holds the wcm_auto_naming counter objects.
	 */
	private static final String WCM_TEMP_FOLDER = "/WebPublisher Configuration/Temp";
	/**
	 * Number of checkout tries for the counter, each followed by a 200 ms sleep.
	 */
	private static final int MAX_TRIAL_FOR_CHECKEDOUT_AUTO_NAMING_OBJ = 70 ;
	/**
	 * Prefix that marks the encoded rule id in the rules editor marker description.
	 */
	private static final String ENCODE_RULE_ID = "RULES_ID:";
	
    static private String FILLFILENAME_PREFERENCE = "newcontent.fillfilename"; 
    /**
     * Shared by all instances and fixed at class load. It stays false unless the setting is
     * present and parses as true; Boolean.valueOf accepts only "true", ignoring case.
     */
    static private boolean m_fillFileName = false; // disabled by default
    
    static {
        // Runs once when the class loads, so a change to the setting takes effect only after a
        // reload.
        String strFillFileName = WcmApplicationConfig.getSetting(FILLFILENAME_PREFERENCE);        
    	if (strFillFileName != null && strFillFileName.length() > 0){
    		m_fillFileName = Boolean.valueOf(strFillFileName).booleanValue();
    	}
    }
	
	//=======================================================================
	//
	// END - static variables
	//
	//=======================================================================	

	
}
