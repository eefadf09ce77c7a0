/*
 * Static helpers that create, look up, repoint and remove named relations between portlet,
 * template, target and supporting repository objects, each relation name taken from a PcmRelation
 * constant's toString. Setters call addChildRelative on the parent, and the job and workflow
 * setters first call removeChildRelatives for the same relation name, then add through
 * setPortletSpecificRelation. Lookups go either through the object's getChildRelatives or
 * getParentRelatives collections or through DQL against dm_relation built in string buffers, with
 * locale codes passed through escapeDql. Template relations are stored by chronicle id, and
 * getParentRelative queries by the child's chronicle id, so the two must stay matched.
 */
package com.seldevia.pcm.portlet;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfRelation;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmUtil;

public class PcmRelationUtil
{       
   // Portlet Template
   public static void setPortletTemplateRelation( IDfDocument templateDescriptorObj, IDfDocument portletDescriptor ) throws DfException
   {
	   if( portletDescriptor != null ) {
	      // Binds the descriptor's chronicle id with the label CURRENT, not a fixed object id.
	      // getTemplateId finds this template by querying child_id against the descriptor's
	      // chronicle id, so changing the id used here breaks that lookup. A null descriptor adds
	      // nothing and raises nothing.
	      templateDescriptorObj.addChildRelative( PcmRelation.TEMPLATE_RELATION.toString(), portletDescriptor.getChronicleId(), "CURRENT", true, "" );
	   }
   }
      
   // Portlet Job
   public static void setPortletJobRelation( IDfSysObject jobObj, IDfDocument portletDescriptor ) throws DfException
   {
	  final String des = "Tracks BPM Portlet and job";
      
      // Removal with a null child id and label runs first, then the add; the workflow config and
      // workflow template setters below follow the same two-step order.
      removeChildRelatives( PcmRelation.PORTLET_JOB, portletDescriptor ); 
      setPortletSpecificRelation( PcmRelation.PORTLET_JOB, portletDescriptor, jobObj, des );
   }
      
   // Portlet Workflow Config File
   public static void setPortletWorkflowConfigFileRelation( IDfSysObject wfConfigFileObj, IDfDocument portletDescriptor ) throws DfException
   {
      final String des = "Tracks BPM Portlet and workflow config option file";
      removeChildRelatives( PcmRelation.PORTLET_WFCONFIGFILE, portletDescriptor ); 
      setPortletSpecificRelation( PcmRelation.PORTLET_WFCONFIGFILE, portletDescriptor, wfConfigFileObj, des );
   }
   
   // Portlet Workflow
   public static void setPortletWorkflowRelation( IDfSysObject workFlowObj, IDfDocument portletDescriptor ) throws DfException
   {
      final String des = "Tracks BPM Portlet and workflow template file";
      removeChildRelatives( PcmRelation.PORTLET_WFTEMPLATE, portletDescriptor );
      setPortletSpecificRelation( PcmRelation.PORTLET_WFTEMPLATE, portletDescriptor, workFlowObj, des );
   }
   
   public static IDfList getAllPortletResourceBundles( IPcmPortlet portletObj ) throws DfException
   {
      // Returns every child under the resource bundle relation, or an empty list when there are
      // none.
      return getChildRelatives( PcmRelation.PORTLET_RESOURCE_BUNDLE, portletObj );   
   }  
   
   // Portlet Resource bundle
   public static void setPortletResourceBundle( IPcmPortlet portletObj, IDfDocument propertiesFile ) throws DfException
   {
      if( propertiesFile != null ) {
         // Unlike the template relations, this binds the exact object id with a null label. A null
         // properties file adds nothing.
         portletObj.addChildRelative( PcmRelation.PORTLET_RESOURCE_BUNDLE.toString(), propertiesFile.getObjectId(),null, true, "Tracks Portlet Resource bundle" );
      }
   }
   
   public static IDfId getPortletResourceBundleId( IPcmPortlet portletObj, String localeCode ) throws DfException
   {
      IDfSession session = portletObj.getSession();
      StringBuffer qry = new StringBuffer(256);
      // The qualification is a type name plus a where clause, with no SELECT. It picks a
      // pcm_portlet_translation whose language_code matches and which is a child of this portlet
      // under the resource bundle relation. escapeDql doubles quotes, so a locale code fr'CA goes
      // in as fr''CA and stays inside the literal.
      qry.append("pcm_portlet_translation where language_code='").append(escapeDql(localeCode))
         .append("' AND r_object_id IN (select child_id from dm_relation where relation_name='")
         .append(PcmRelation.PORTLET_RESOURCE_BUNDLE.toString())
         .append("' AND parent_id='")
         .append(portletObj.getObjectId().getId())
         .append("')");     
      // Only one id comes back; if several bundles share a language code, the query's row order
      // decides which.
      return session.getIdByQualification(qry.toString());
   }
   
   public static IDfId getDefaultPortletResourceBundleId( IPcmPortlet portletObj ) throws DfException 
   {
      IDfSession session = portletObj.getSession();
      StringBuffer qry = new StringBuffer(256);
      // Uses the same subquery as getPortletResourceBundleId but picks the bundle flagged
      // default_resourcebundle instead of one matching a language.
      qry.append("pcm_portlet_translation where default_resourcebundle=TRUE AND r_object_id IN (select child_id from dm_relation where relation_name='")
         .append(PcmRelation.PORTLET_RESOURCE_BUNDLE.toString())
         .append("' AND parent_id='")
         .append(portletObj.getObjectId().getId())
         .append("')");
      return session.getIdByQualification(qry.toString());
   }
   
   public static void removePortletResourceBundle( IPcmPortlet portletObj, String localeCode ) throws DfException 
   {
      // Only a bundle found for this locale is touched: the relation is removed first, then the
      // object with the same id is fetched and destroyed.
      IDfId portletResourceId = getPortletResourceBundleId(portletObj, localeCode);
      if( portletResourceId != null ) {
         portletObj.removeChildRelative(PcmRelation.PORTLET_RESOURCE_BUNDLE.toString(), portletResourceId, null);
         IDfSysObject resourceObj = (IDfSysObject)portletObj.getSession().getObject(portletResourceId);
         resourceObj.destroy();
      }        
   }
   
   // Template Inheritance Relationship
   public static void setTemplateParentRelation( IDfDocument parentTemplateObj, IDfDocument childTemplateObj ) throws DfException
   {
      if( childTemplateObj != null ) {
         // Like the template relation, this binds the child template's chronicle id with label
         // CURRENT, which is what getTemplateParentId matches when it queries by the child's
         // chronicle id.
         parentTemplateObj.addChildRelative( 
            PcmRelation.TEMPLATE_PARENT.toString(), childTemplateObj.getChronicleId(), "CURRENT", true, "Tracks Template Parent Relationship" );
      }
   }
   
   // Retrieving	
   public static IDfId getTemplateId( IDfSysObject portletDescriptorObj ) throws DfException
   {
      // Finds the template that holds this descriptor as a child under the template relation,
      // matched by the descriptor's chronicle id; null when there is none.
      return getParentRelative( PcmRelation.TEMPLATE_RELATION, portletDescriptorObj );
   } 

   public static IDfId getTemplateParentId( IDfSysObject templateObj ) throws DfException
   {
      return getParentRelative( PcmRelation.TEMPLATE_PARENT, templateObj );
   } 

   public static IDfId getPortletDescriptorId( IPcmPortlet portlet ) throws DfException
   {
      return getChildRelative( PcmRelation.PORTLET_DESCRIPTOR, portlet );
   }
   
   public static IDfId getPortletContentId( IPcmPortlet portlet, String localeCode ) throws DfException
   {
      IDfSession session = portlet.getSession();
      StringBuffer qry = new StringBuffer(256);
      // The (ALL) modifier searches every version of dm_document rather than only current ones, so
      // a relation that points at a non-current version still matches.
      qry.append("dm_document (ALL) where r_object_id IN (select child_id from dm_relation where relation_name='")
         .append(PcmRelation.PORTLET_CONTENT.toString())
         .append("' AND parent_id='")
         .append(portlet.getObjectId().getId())
         .append("') and language_code='")
         .append(escapeDql(localeCode))
         .append("'");
      return session.getIdByQualification(qry.toString());
   }

   public static IDfId getPortletWorkflowConfigFileId( IDfPersistentObject portletDescriptorObj ) throws DfException
   {
      return getChildRelative( PcmRelation.PORTLET_WFCONFIGFILE, portletDescriptorObj );
   }   

   public static IDfId getPortletJobId( IDfPersistentObject portletDescriptorObj ) throws DfException
   {
      return getChildRelative( PcmRelation.PORTLET_JOB, portletDescriptorObj );
   }   

   /**
    * Reads the workflow template relation that setPortletWorkflowRelation writes.
    */
   public static IDfId getPortletJobWorkflowId( IDfPersistentObject portletDescriptorObj ) throws DfException
   {
      return getChildRelative( PcmRelation.PORTLET_WFTEMPLATE, portletDescriptorObj );
   }
   
   public static IDfList getSynchronizedTemplates( IDfPersistentObject targetObj ) throws DfException
   {
      return getChildRelatives( PcmRelation.TARGET_TEMPLATE, targetObj );
   }
   
   public static void removeSynchronizedTemplates( IDfPersistentObject targetObj ) throws DfException
   {
      // Goes through removeChildRelatives, so only the relation name is passed, with a null child
      // id and label.
      removeChildRelatives( PcmRelation.TARGET_TEMPLATE, targetObj );
   }
   
   public static IDfId getTargetDeployWebCacheConfigId( IDfPersistentObject targetObj ) throws DfException
   {
      return getChildRelative( PcmRelation.TARGET_DEPLOY_WEBCACHE, targetObj );
   }
   
   public static IDfId getTargetContentWebCacheConfigId( IDfPersistentObject targetObj ) throws DfException
   {
      return getChildRelative( PcmRelation.TARGET_CONTENT_WEBCACHE, targetObj );
   }
   
   public static IDfId getPortletFromSupportingFile( PcmRelation relation, IDfSysObject supportingObj ) throws DfException
   {
      IDfCollection col = null;
      try {
         // Only the first parent under the given relation is returned. The return inside try still
         // runs finally, so the collection is closed on both paths.
         col = supportingObj.getParentRelatives( relation.toString() );
         if( col.next() ) {
            return col.getId( "parent_id" );
         }
      } finally {
         if( col != null ) {
            col.close();
         }
      }
      
      // Reached only when the object has no parent under this relation; the trace line is printed
      // when the PCMUTIL flag is on, and null is returned.
      if( Trace.PCMUTIL ) {
         Trace.println( "Fail to find portlet ID from its supporting file. Relation=" + relation.toString() );
      }
      return null;
   }
   
   public static void updatePortletChildRelatives( IDfId portletId, IWcmAppContext appContext, IDfSession session ) throws DfException
   {
      StringBuffer qry = new StringBuffer(256);
      // Selects every relation whose parent is the portlet and whose name matches the LIKE pattern
      // pcm_portlet_%, so all portlet relation types are covered without listing each one.
      qry.append("SELECT r_object_id, child_id from dm_relation where parent_id='")
         .append(portletId.toString())
         .append("' AND relation_name LIKE 'pcm_portlet_%'");
      IDfQuery iDfquery = new DfQuery();
      iDfquery.setDQL(qry.toString());         
      IDfCollection col = iDfquery.execute( session, IDfQuery.DF_READ_QUERY );
      try {
         while( col.next() ) {
            IDfId childObjId = col.getId( "child_id" );
            // WcmUtil resolves the stored child to its current object id. When that differs, the
            // relation is loaded by its own id and repointed. Example: stored child A whose
            // current version is B gives setChildId(B) and a save, while a child that is already
            // current is left as is.
            IDfId childCurrentId = WcmUtil.getCurrentObjectId( appContext, childObjId );
            if( !childObjId.equals( childCurrentId ) ) {
               IDfId relationId = col.getId( "r_object_id" );
               IDfRelation relationObj = (IDfRelation)session.getObject( relationId );
               relationObj.setChildId( childCurrentId );
               relationObj.save();
            }
         }
      } finally {
         if( col != null ) {
            col.close();
         }
      }
   }
   
   public static void updateChildRelative( PcmRelation relation, IDfId parentId, IDfId oldChildId, IDfId newChildId, IDfSession session ) throws DfException
   {
      // Does nothing when the old and new child ids are equal.
      if( !oldChildId.equals( newChildId ) ) {
         IDfRelation relationObj = (IDfRelation)session.getObjectByQualification( 
            "dm_relation where relation_name='" + relation.toString() + "' and parent_id='" + parentId.getId() + "' and child_id='" + oldChildId + "'" );
         // An existing relation of this name from the parent to the old child is repointed in
         // place. Otherwise a new relation to the new child is added on the parent with no label
         // or description, so either way the parent ends up linked to newChildId.
         if( relationObj != null ) {
            relationObj.setChildId( newChildId );
            relationObj.save();   
         } else {
            IDfPersistentObject parentObj = session.getObject( parentId );
            parentObj.addChildRelative( relation.toString(), newChildId, null, true, null );
         }
      }
   }

   private static void setPortletSpecificRelation( 
      PcmRelation relation, IDfSysObject parentObj, IDfSysObject childObj, String relationDes ) throws DfException 
   {
      // A null parent skips the add with no error. When the parent is set, the child must be
      // non-null because its object id is read.
      if( parentObj != null ) {
         parentObj.addChildRelative( relation.toString(), childObj.getObjectId(), null, true, relationDes );
      }
   }
   
   public static void removeAllParentRelatives( IDfSysObject obj ) throws DfException 
   {
      IDfSession session = obj.getSession();
      IDfQuery query = new DfQuery();
      // Selects every relation that names this object as child, of any relation name, and removes
      // each one through removeParentRelative using that row's name and parent id.
      String qryStr = "select parent_id, relation_name from dm_relation where child_id=(ID ('" + obj.getObjectId().getId() + "')) ";
      query.setDQL( qryStr );
      IDfCollection qryCollection = null;
      try
      {
         qryCollection = query.execute( session, IDfQuery.DF_QUERY );
         while( qryCollection.next() ) {
            String relationName = qryCollection.getString( "relation_name" );
            obj.removeParentRelative( relationName, qryCollection.getId( "parent_id" ), null );
         }
      }
      finally
      {
         if( qryCollection != null ) {
            qryCollection.close();
            qryCollection = null;
         }
      }                 
   }
   
   public static void removeAllChildRelatives( IDfSysObject obj ) throws DfException 
   {
      IDfSession session = obj.getSession();
      IDfQuery query = new DfQuery();
      // Mirror of removeAllParentRelatives: each relation in which this object is the parent is
      // removed by its name and child id.
      String qryStr = "select child_id, relation_name from dm_relation where parent_id=(ID ('" + obj.getObjectId().getId() + "')) ";
      query.setDQL( qryStr );
      IDfCollection qryCollection = null;
      try
      {
         qryCollection = query.execute( session, IDfQuery.DF_QUERY );
         while( qryCollection.next() ) {
            String relationName = qryCollection.getString( "relation_name" );
            obj.removeChildRelative( relationName, qryCollection.getId( "child_id" ), null );
         }
      }
      finally
      {
         if( qryCollection != null ) {
            qryCollection.close();
            qryCollection = null;
         }
      }                 
   }
   
   private static void removeChildRelatives( PcmRelation relationName, IDfPersistentObject obj ) throws DfException 
   {
      // Passes only the relation name, with null child id and null label.
      obj.removeChildRelative( relationName.toString(), null, null );
   }
       
   /**
    * Return null if relation doesn't exist
    */
   public static IDfId getChildRelative( 
      PcmRelation relation, IDfPersistentObject parentObj ) throws DfException
   {
      // Keeps the first child_id only, or null when the collection is empty. The collection is
      // closed even when reading throws.
      IDfId childId = null;
      IDfCollection childCollection = null;
      try{
         childCollection = parentObj.getChildRelatives( relation.toString() );
         if( childCollection.next() ) {
            childId = childCollection.getId( "child_id" );
         }
      }
      finally {
         if( childCollection != null ) {
            childCollection.close();
         }
      }

      return childId;
   }

   private static IDfList getChildRelatives( PcmRelation relation, IDfPersistentObject parentObj ) throws DfException 
   {
      // The capacity of 3 only sizes the list at the start. The loop appends every child_id, and
      // an empty list is returned when there are none.
      IDfList ids = new DfList( 3 );
      IDfCollection collection  = null;
      try {
         collection = parentObj.getChildRelatives( relation.toString() );
         while( collection.next() ) {
            ids.appendId( collection.getId( "child_id" ) );
         }
      }
      finally {
         if( collection != null ) {
            collection.close();
         }
      }          
      return ids; 
   }

   private static IDfId getParentRelative( PcmRelation relation, IDfSysObject childObj ) throws DfException
   {
      IDfId parentId = null;
      IDfCollection collection = null;

      // Queries by the child's chronicle id because the template relations are created with
      // getChronicleId, so a relation stored under a plain object id is not found here.
      IDfId childChronId = childObj.getChronicleId();
      
      StringBuffer dql = new StringBuffer(256);
      // Parents are limited to dm_document. Only the first row's id is kept, turned from its
      // string form into a DfId; null is returned when no row matches.
      dql.append("SELECT r_object_id FROM dm_document WHERE r_object_id IN ")
         .append("(SELECT parent_id FROM dm_relation WHERE child_id = id('")
         .append(childChronId.getId()).append("') and relation_name='")
         .append(relation.toString())
         .append("')");
      
      IDfQuery qry = new DfQuery();
      qry.setDQL( dql.toString() );
      
      try {
         collection = qry.execute( childObj.getSession(), IDfQuery.DF_QUERY );
         if( collection.next() ) {
            String strId = collection.getString( "r_object_id" );
            if( strId != null ) {
               parentId = new DfId( strId );
            }
         }
      }
      finally {
         if( collection != null ) {
            collection.close();
         }
      }

      return parentId;   
   }

   // Doubles single quotes so the value can be placed inside a quoted DQL literal
   private static String escapeDql( String value )
   {
      // A null value passes through unchanged. Example: it's becomes it''s.
      return value == null ? null : value.replace( "'", "''" );
   }
}
