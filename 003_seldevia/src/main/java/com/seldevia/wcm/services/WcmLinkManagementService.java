/*
 * Manages the relation types used for manual links between contents, and the links themselves. A
 * relation type is either created or looked up, then registered in the app config as a dependent
 * or an independent link type. Removing a type destroys it and updates the config. Adding and
 * removing links goes through the parent content, one child id at a time. The listings read the
 * configured names, build a quoted IN list and query dm_relation_type. Each public operation opens
 * a session for the context's docbase, releases it in finally, and lets DfException propagate.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfRelationType;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmRelationLinkTypeInfo;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;

/**
 * Provides methods for establishing manual links between contents. This class 
 * provides services like creating and removing new relation link types, 
 * getting relation link details between contents, etc. 
 */

public class WcmLinkManagementService extends WcmService implements IWcmLinkManagementService 
{


    /**
     * With newTypeFlag true, a type linking dm_sysobject parents to dm_sysobject children is
     * created and saved; otherwise the existing type is fetched by name. Either way, the name is
     * then appended to the config's dependent list when promoteFlag is true, or to the independent
     * list otherwise, and the config is saved.
     */
    public void createRelationLinkType(String relationTypeName, String description, boolean promoteFlag, boolean newTypeFlag) throws DfException
	{
        IDfRelationType reltype=null;
        IDfSessionManager sessionManager=null;
        IDfSession session=null;

		try 
		{
			IWcmAppContext wcmContext = getWcmAppContext();
			String docbaseName = wcmContext.getDocbase();
			sessionManager  = wcmContext.getSessionManager();
			session = sessionManager.getSession(docbaseName);
			
			if (newTypeFlag)
			{
				//Create dm_relation_type
				reltype =(IDfRelationType) session.newObject("dm_relation_type");
				reltype.setRelationName(relationTypeName);
				reltype.setDescription(description);
				reltype.setSecurityType("NONE");
				reltype.setParentType("dm_sysobject");
				reltype.setChildType("dm_sysobject");
				reltype.save();
			}
			else
			{
				// The name is escaped so a quote inside it cannot end the DQL literal: a'b becomes
				// a''b.
				String qualificationStr="dm_relation_type where relation_name='"+escapeDqlLiteral(relationTypeName)+"'";
				reltype=(IDfRelationType)session.getObjectByQualification(qualificationStr);
			}

			//Update wcmappconfig;
			IWcmConfig config=(IWcmConfig)getWcmAppContext().getConfig(session);
			if (promoteFlag )
				config.appendDependentLinkType(relationTypeName);
			else
				config.appendIndependentLinkType(relationTypeName);
			
			config.save();

		}
		finally
		{
			// The null check covers the case where getSession throws and session is still null.
			if (session != null)
			{
				releaseSession(session);
			}
		}
		
	}

    /**
     * Does nothing when no relation type has that name. The type is destroyed before the config
     * changes, and the config is updated with the name read back from the type object, not with
     * the argument.
     */
    public void removeRelationLinkType(String relationTypeName) throws DfException
	{
        IDfRelationType reltype=null;
        IDfSessionManager sessionManager=null;
        IDfSession session=null;

		try 
		{
			IWcmAppContext wcmContext = getWcmAppContext();
			String docbaseName = wcmContext.getDocbase();
			sessionManager  = wcmContext.getSessionManager();
			session = sessionManager.getSession(docbaseName);

			String qualificationStr="dm_relation_type where relation_name='"+escapeDqlLiteral(relationTypeName)+"'";
			reltype=(IDfRelationType)session.getObjectByQualification(qualificationStr);
			
			if(reltype != null)
			{
				//Destroy Relation Type
				String relationName=reltype.getRelationName();
				reltype.destroy();

				//Update wcmappconfig;
				IWcmConfig config=(IWcmConfig)getWcmAppContext().getConfig(session);
				// Any name not in the dependent list is passed to removeIndependentLinkType.
				if (config.isDependentLinkType(relationName))
					config.removeDependentLinkType(relationName);
				else
					config.removeIndependentLinkType(relationName);
				config.save();
			}
		}
		finally
		{
			if (session != null)
			{
				releaseSession(session);
			}
		}
		
	}
    
    /**
     * Loads the parent once and calls setRelationLinkId for each child id in list order. An
     * exception on one child stops the loop, so the calls for earlier children have already run.
     */
    public void addRelationLink(IDfId parentId, IDfList childIdList, String relationType) throws DfException
	{
        IDfSession session=null;

		try
		{
			IWcmAppContext appContext=getWcmAppContext();
			String docbaseName=appContext.getDocbase();
			IDfSessionManager sessionManager=appContext.getSessionManager();
			session=sessionManager.getSession(docbaseName);

			IWcmContent parentContent=(IWcmContent)appContext.getObject(parentId, IWcmContent.class.getName(), session);
			IDfId selectedChronicalId=null;
			int curIndex=0;
			for (curIndex=0;curIndex < childIdList.getCount(); ++curIndex)
			{
				selectedChronicalId=childIdList.getId(curIndex);
				parentContent.setRelationLinkId(selectedChronicalId,relationType);
			}
		}
		finally
		{
			if(session != null)
			{
				releaseSession(session);
			}
		}
	}
    




    /**
     * Same pattern as addRelationLink, using removeRelationLinkId; a failure part way through
     * leaves the earlier removals already called.
     */
    public void removeRelationLink(IDfId curObjId, IDfList selectedObjList, String relationType) throws DfException
	{
        IDfSession session=null;

		try
		{
			IWcmAppContext appContext=getWcmAppContext();
			String docbaseName=appContext.getDocbase();
			IDfSessionManager sessionManager=appContext.getSessionManager();
			session=sessionManager.getSession(docbaseName);

			IWcmContent parentContent=(IWcmContent)appContext.getObject(curObjId, IWcmContent.class.getName(), session);
			IDfId selectedChronicalId=null;
			int curIndex=0;
			for (curIndex=0;curIndex < selectedObjList.getCount(); ++curIndex)
			{
				selectedChronicalId=selectedObjList.getId(curIndex);
				parentContent.removeRelationLinkId(selectedChronicalId,relationType);
			}

		}
		finally
		{
			if(session != null)
			{
				releaseSession(session);
			}
		}
		
	}
  
    public WcmRelationLinkTypeInfo.List getAllDependentLinkTypeInfo() throws DfException
	{
		return getRelationLinkTypeInfo(true);
	}
    
    public WcmRelationLinkTypeInfo.List getAllIndependentLinkTypeInfo() throws DfException
	{
		return getRelationLinkTypeInfo(false);
	}
    /**
     * Reads the configured names for the chosen kind, joins them into a quoted IN list, and
     * queries dm_relation_type for id, name and description. For configured names A and B the list
     * is 'A', 'B'. Each row becomes one info object tagged with the dependentFlag passed in, in
     * the order the query returns the rows.
     */
    private WcmRelationLinkTypeInfo.List getRelationLinkTypeInfo(boolean dependentFlag) throws DfException
	{
        IDfCollection relationLinkTypeColl=null;
        WcmRelationLinkTypeInfo.List relationLinkList=null;
        IDfSession session=null;
        int relationLinkTypeCount=0;
        String firstRelationType="";

        try
		{
			IWcmAppContext appContext=getWcmAppContext();
			String docbaseName = appContext.getDocbase();
			IDfSessionManager sessionManager  = appContext.getSessionManager();
			session=sessionManager.getSession(docbaseName);

			relationLinkList=new WcmRelationLinkTypeInfo.List();
		

			IWcmConfig config=(IWcmConfig)appContext.getConfig(session);
			if (dependentFlag)
			{
				relationLinkTypeCount=config.getDependentLinkTypeCount();
			}
			else
			{
				relationLinkTypeCount=config.getIndependentLinkTypeCount();
			}
			
			String appendStr="";
			String relationTypeArgStr="";
			// A count of zero or less returns the empty list early, so no query with an empty IN
			// clause is run.
			if (relationLinkTypeCount <= 0)
				return relationLinkList;
			
			if (dependentFlag)
				firstRelationType=config.getDependentLinkType(0);
			else
				firstRelationType=config.getIndependentLinkType(0);
		
			if (firstRelationType != null && firstRelationType.length() > 0)
				appendStr = "'"+escapeDqlLiteral(firstRelationType)+"'";
		
			relationTypeArgStr=relationTypeArgStr + appendStr;
			String curRelationType="";
			// The loop starts at index 1 because entry 0 was handled above without a leading
			// comma.
			for (int index=1; index < relationLinkTypeCount; ++index)
			{
				if (dependentFlag)
					curRelationType=config.getDependentLinkType(index);
				else 
					curRelationType=config.getIndependentLinkType(index);
			appendStr = ", '"+escapeDqlLiteral(curRelationType)+"'";
			relationTypeArgStr=relationTypeArgStr + appendStr ;
			}

			String strQry="select r_object_id,relation_name,description from dm_relation_type where relation_name in ("+ relationTypeArgStr + ")";
			IDfQuery qry=new DfQuery();
			qry.setDQL(strQry);
			relationLinkTypeColl = qry.execute(session,IDfQuery.DF_READ_QUERY);		
			String relationTypeName="";
			String relationObjId="";
			String relationDescription="";
		
			while(relationLinkTypeColl.next())
			{
				relationObjId = relationLinkTypeColl.getString("r_object_id");
				IDfId objId=new DfId(relationObjId);
				relationTypeName = relationLinkTypeColl.getString("relation_name");
				relationDescription = relationLinkTypeColl.getString("description");
				relationLinkList.add(new WcmRelationLinkTypeInfo(relationTypeName,objId,relationDescription,dependentFlag));
			}
		}
		finally
		{
			// The collection is closed before the session is released. It stays null if the method
			// returned before the query ran.
			if (relationLinkTypeColl != null)
			{
				relationLinkTypeColl.close();
				relationLinkTypeColl = null;
			}
			if (session != null)
				releaseSession(session);
		}
		return relationLinkList;
	}



	
    /**
     * Puts the dependent types first, then the independent ones. The two lookups each open their
     * own session and run their own query.
     */
    public WcmRelationLinkTypeInfo.List getAllRelationLinkTypeInfo() throws DfException
	{
		WcmRelationLinkTypeInfo.List allManualLinkTypeList=null;
		WcmRelationLinkTypeInfo.List independentManualLinkTypeList=null;
		allManualLinkTypeList=getAllDependentLinkTypeInfo();
		independentManualLinkTypeList=getAllIndependentLinkTypeInfo();
		allManualLinkTypeList.addAll(independentManualLinkTypeList);

		return allManualLinkTypeList;
	}

    // doubles single quotes so the value can sit inside a quoted DQL literal
    private static String escapeDqlLiteral(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

}
