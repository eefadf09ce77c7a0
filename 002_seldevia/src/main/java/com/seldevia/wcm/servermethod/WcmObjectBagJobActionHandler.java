package com.seldevia.wcm.servermethod;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContentTemplate;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 **************************************************************************************************
 * This class contains methods to execute the 'object bag job': it makes sure the
 * '/WebPublisher Configuration/Object Bag' folder exists and keeps its prefabricated
 * objects in line with the approved content templates.
 * 
 * Configuration:
 *      The config attribute new_obj_cnt sets the number of object bag files to keep
 *      for each approved content template (default 5).
 *
 */
public class WcmObjectBagJobActionHandler extends WcmServerMethod.ActionHandler
{
    /**
     * Main method to run this class as a java application
     * @param args - command line parameters.
    */
    public static void main(String[] args)
    {
        // main only wires this handler into WcmServerMethod; argument parsing, tracing setup and
        // return-code handling all happen in executeInStandAloneMode.
        WcmObjectBagJobActionHandler actionHandler = new WcmObjectBagJobActionHandler();
        WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
    }

    /**
     * Implement executeAction of parent class 
     */
    public int executeAction(Map parameters, OutputStream output)
    {
        IDfSession session = null;
        IDfSessionManager sessionMgr = null;
        boolean thereIsError = false;

        try
        {
            // getSession takes a session that the finally block must hand back; release and
            // clearIdentities run only when one was actually obtained.
            sessionMgr = getWcmAppContext().getSessionManager();
            session = sessionMgr.getSession(getWcmAppContext().getDocbase());
 
            IWcmConfig config = getWcmAppContext().getConfig(session);
            if (Trace.WCMOBJECTBAGJOB)
            {
                Trace.println(theClass, "executeAction: Checking '/WebPublisher Configuration/Object Bag' folder...");
            }

            // The folder step must run first: it sets m_objectBagFolder, which
            // validatePreFabObjects, createPreFabObjects and deletePreFabObjects read without a
            // null check.
            validatePreFabFolder(config);
            validatePreFabObjects(config);
        }
        catch (DfException e)
        {
            if (Trace.WCMOBJECTBAGJOB)
            {
                Trace.println(theClass,"executeAction: Error=" + e);
                Trace.println(theClass, "executeAction: stack trace=" + e.getStackTraceAsString());
            }
            WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),
                    getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),
                    e.getMessage());
            thereIsError = true;
        }
        catch (Exception e)
        {
            if (Trace.WCMOBJECTBAGJOB)
            {
                Trace.println(theClass,"executeAction: Error=" + e);
            }
            WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),
                    getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),
                    e.getMessage());
            thereIsError = true;
        }
        finally
        {
            if (session != null)
            {
                sessionMgr.release(session);
                sessionMgr.clearIdentities();
            }
        }

        if (thereIsError)
            return 10;
        else
            return 0;
    }

    /**
     * Perform validation of the Object Bag folder: if it does not exist, initialize it
     */
    protected void validatePreFabFolder(IWcmConfig config) throws Exception
    {
        IDfSession session = config.getSession();

        // An existing folder is reused as found; its ACL and flags are not rechecked.
        IDfFolder preFabFolder = (IDfFolder) session.getObjectByPath("/WebPublisher Configuration/Object Bag");
        if (preFabFolder != null)
        {
            m_objectBagFolder = preFabFolder;
            if (Trace.WCMOBJECTBAGJOB)
            {
                Trace.println(theClass, "validatePreFabFolder:  Folder exists.");
            }
            return;
        }

        if (Trace.WCMOBJECTBAGJOB)
        {
            Trace.println(theClass, "validatePreFabFolder: Create a new folder /WebPublisher Configuration/Object Bag");
        }

        preFabFolder = (IDfFolder) session.newObject("dm_folder");
        // The name must equal the last path segment above, or the next run would not find this
        // folder and would create another.
        preFabFolder.setObjectName(OBJECT_BAG);
        preFabFolder.setACL(config.getDefaultACLObject());
        preFabFolder.link("/WebPublisher Configuration");
        // The folder is created hidden and marked as owned by dm_wcm.
        preFabFolder.setBoolean("a_is_hidden", true);
        preFabFolder.setString("a_controlling_app", "dm_wcm");
        preFabFolder.save();
        if (Trace.WCMOBJECTBAGJOB)
        {
            Trace.println(theClass, "validatePreFabFolder: /WebPublisher Configuration/Object Bag folder is created.");
        }

        m_objectBagFolder = preFabFolder;
    }

    /**
     * Perform validation of objects in object bag based on the registered templates.
     * Remove old invlid objects and create new ones.  The number of prefab objects
     * for each template is set from parameter new_obj_cnt found in wcm config instance.
     */
    protected void validatePreFabObjects(IWcmConfig config) throws Exception
    {
    	// Used when new_obj_cnt is zero or negative; any positive config value replaces it.
    	int numPreFabObjectPerTemplate = 5;           // default number
    	
        if (Trace.WCMOBJECTBAGJOB)
        {
            Trace.println(theClass, "validatePreFabObjects: Validate prefabricated objects...");
        }

        IDfSession session = config.getSession();
        String folderID = m_objectBagFolder.getId("r_object_id").getId();
        Hashtable htable = new Hashtable();
        IDfQuery qry = new DfQuery();
        IDfCollection collection = null;
        
        int newObjCnt = config.getInt("new_obj_cnt");
        if (newObjCnt > 0)
        	numPreFabObjectPerTemplate = newObjCnt;
        
        if (Trace.WCMOBJECTBAGJOB)
        {
            Trace.println(theClass, "validatePreFabObjects: Creating at most " +
            			numPreFabObjectPerTemplate + " files per Approved template");
        }

        //////////////////////////////////////////////////////////////
        // to register all existing prefabricated objects in the 'Object Bag' folder
        // put entries in the hashtable in the following:
        //      <name>_vstamp_<vstamp>, "count_" + number_of_object
        //  for example
        //      00001234_vstamp_0, count_2
        //////////////////////////////////////////////////////////////
        String queryString = WcmDQLUtil.getDQL("object-bag-job.existingprefabobjects", new String[] {folderID});
        qry.setDQL(queryString);
        int count;

        try
        {
            // The counting below sums consecutive rows with the same object_name, so it relies on
            // the query returning equal names next to each other. If one name came back in two
            // separate runs, the later put would overwrite the earlier count.
            collection = qry.execute(session, IDfQuery.DF_READ_QUERY);

            count =0;
            String oldObjName = "";
            String newObjName = "";
            while (collection.next())
            {
                newObjName = collection.getString("object_name");
                if (!newObjName.equals(oldObjName))
                {
                    if (count > 0)
                    {
                        htable.put(oldObjName, COUNT_TAG+count);
                        if (Trace.WCMOBJECTBAGJOB_DETAIL)
                        {
                            Trace.println(theClass,"validatePreFabObjects: put count_tag: "+oldObjName + ", " + COUNT_TAG+count);
                        }
                    }
                    oldObjName = newObjName;
                    count=0;
                }
                count++;
            }

            // Flushes the last run, which the loop itself never stores. An empty result leaves the
            // table empty.
            if (count > 0)
            {
                htable.put(oldObjName, COUNT_TAG+count);
                if (Trace.WCMOBJECTBAGJOB_DETAIL)
                {
                    Trace.println(theClass,"validatePreFabObjects: put count_tag: "+oldObjName + ", " + COUNT_TAG+count);
                }
            }

            collection.close();
            collection = null;
        }
        finally
        {
            if (collection != null)
            {
                collection.close();
            }
        }

        //////////////////////////////////////////////////////////////
        // for each approved template in /WebPublisher Configuration/Content Templates, check
        // the r_object_id and i_vstamp, if an entry matches with the built-in
        // Prefabricated objects, this template is still valid, keep its related fab-objects
        // if an existing templates is not in the hashtable, it's a new added template
        //////////////////////////////////////////////////////////////
        queryString = WcmDQLUtil.getDQL("object-bag-job.recentlychangetemplates",
                                        new String[] {"/WebPublisher Configuration/Content Templates", config.getApprovedSymbol()});
        qry.setDQL(queryString);
        String preFabName = "";
        String countStr = "";

        try
        {
            collection = qry.execute(session, IDfQuery.DF_READ_QUERY);

            while (collection.next())
            {
                // The key ties the objects to one template version. For example, a template at
                // i_vstamp 3 gives "<r_object_id>_vstamp_3". Once the template is saved again, its
                // vstamp changes, so objects under the old key keep their "count_" value and are
                // deleted below.
                preFabName = collection.getString("r_object_id") + OBJECT_BAG_VSTAMP + collection.getInt("i_vstamp");
                countStr = (String) htable.get(preFabName);
                if (countStr == null)
                {
                    // no prefabricated objects exist yet for this template version
                    htable.put(preFabName, ADD_TAG + numPreFabObjectPerTemplate);
                    if (Trace.WCMOBJECTBAGJOB_DETAIL)
                    {
                        Trace.println(theClass,"validatePreFabObjects: put add_tag for "+collection.getString("object_name")+ ": "+
                                      preFabName + ", " + ADD_TAG+numPreFabObjectPerTemplate);
                    }
                }
                else
                {
                    // prefabricated objects exist for this template version;
                    // only add what is missing up to the configured number
                    int inx = countStr.lastIndexOf('_');
                    if(inx >= 0)
                        count = Integer.parseInt(countStr.substring(inx+1));
                    else
                        count = 0;

                    int tobeAdded;
                    if (count >= numPreFabObjectPerTemplate)
                        tobeAdded = 0;

                    else
                        tobeAdded = numPreFabObjectPerTemplate-count;

                    // Overwriting the "count_" value marks the existing objects as still valid, so
                    // the delete pass keeps them. Any excess over the configured number is not
                    // removed.
                    htable.put(preFabName, ADD_TAG+tobeAdded);
                    if (Trace.WCMOBJECTBAGJOB_DETAIL)
                    {
                        Trace.println(theClass,"validatePreFabObjects: put add_tag for "+collection.getString("object_name")+ ": "+
                                      preFabName + ", " + ADD_TAG+tobeAdded);
                    }
                }
            }

            collection.close();
            collection = null;
        }
        finally
        {
            if (collection != null)
            {
                collection.close();
            }
        }

        //////////////////////////////////////////////////////////////
        // Now that the action that need to take is all in the hashtable
        // remove invalid documentum objects.
        // In hashtable, an entry with
        //      Name= any_prefabricated_name
        //      value= any value start with "count_"
        // is an invalid documentum object. Go delete those objects
        //////////////////////////////////////////////////////////////
        Enumeration e = htable.keys();
        while (e.hasMoreElements())
        {
            preFabName = (String) e.nextElement();
            countStr = (String) htable.get(preFabName);
            // Only keys the template query did not overwrite still hold "count_". These are
            // objects for templates that are no longer approved or that changed version.
            int inx = countStr.indexOf(COUNT_TAG);
            if (inx >= 0)
            {
                // this is an invalid prefabricated objects
                // Go delete it
                deletePreFabObjects(config, preFabName);
            }
        }

        //////////////////////////////////////////////////////////////
        // for every preFabName found in hashtable, if the associate value
        // start with "add_", it's a new item for the prefabricated list.
        // create the prefabricated objects
        //////////////////////////////////////////////////////////////
        String addTag = ADD_TAG;
        int addTagLength = addTag.length();

        // Both passes read the same table. Each key is either deleted or added to, never both, so
        // the newly created objects cannot be caught by the delete pass.
        Enumeration e1 = htable.keys();
        while (e1.hasMoreElements())
        {
            preFabName = (String) e1.nextElement();
            countStr = (String) htable.get(preFabName);
            int inx = countStr.indexOf(addTag);
            if (inx >= 0)
            {
                // this is a template to be used to create prefabricated objects
                // a preFabName has the form
                //      <r_object_id>_vstamp_<vstamp>
                // where the first 16 characters are the r_object_id of the template
                int tobeAdded = Integer.parseInt(countStr.substring(inx+addTagLength));
                if (tobeAdded > 0)
                {
                    // This relies on a template r_object_id being exactly 16 characters, so that
                    // the first 16 characters of the key are the id.
                    String templateId = preFabName.substring(0,16);
                    createPreFabObjects(config, templateId, preFabName, tobeAdded);
                }
            }
        }   
    }

    /**
     * Create one or more documents in the object bag, using a template as content.
     */
    protected int createPreFabObjects(IWcmConfig config, String templateId, String objectName, int count) throws Exception
    {
        IDfSession session = config.getSession();
        if (Trace.WCMOBJECTBAGJOB)
        {
            Trace.println(theClass, "createPreFabObjects: Creating " + count + " object(s) from template " + templateId);
        }

        IWcmContentTemplate template = (IWcmContentTemplate) getWcmAppContext().getObject(new DfId(templateId), IWcmContentTemplate.class.getName(), session);
        if (template == null)
        {
            if (Trace.WCMOBJECTBAGJOB)
            {
                Trace.println(theClass, "createPreFabObjects: Error= unable to get template object " + templateId);
            }
            return 0;
        }

        IDfId folderId = new DfId(m_objectBagFolder.getId("r_object_id").getId());
        for (int i = 0; i < count; i++)
        {
            // Every copy gets the same object name. That shared name is what the next run groups
            // and counts by.
            IDfId docId = template.copyAsObjectBagContent(folderId, objectName);
            if (docId == null)
            {
                if (Trace.WCMOBJECTBAGJOB)
                {
                    Trace.println(theClass, "createPreFabObjects: Error= unable to create prefab object from template '" 
                    			  + template.getString("object_name") + "' ID " + templateId);
                }
                return i;
            }
        }

        return count;
    }

    /**
     * Remove objects in object bag for a given prefabricated object name
     */
    protected void deletePreFabObjects(IWcmConfig config, String preFabObjName) throws DfException
    {
        IDfSession session = config.getSession();

        String folderID = m_objectBagFolder.getId("r_object_id").getId();
        String queryString = WcmDQLUtil.getDQL("object-bag-job.namedprefabobject", new String[] {folderID, preFabObjName});

        IDfQuery qry = new DfQuery();
        qry.setDQL(queryString);
        IDfCollection collection = null;

        try
        {
            // A failed destroy is only traced, so some objects can remain. Those would be found
            // again on the next run.
            collection = qry.execute(session, IDfQuery.DF_QUERY);
            while (collection.next())
            {
                String objId = collection.getString("r_object_id");
                IDfPersistentObject perObj = session.getObject(new DfId(objId));
                try
                {
                    // a failed destroy is only traced; the remaining objects are still processed
                    perObj.destroy();
                    if (Trace.WCMOBJECTBAGJOB)
                    {
                        Trace.println(theClass, "deletePreFabObjects: Successfully destroyed out-of-date object " + preFabObjName);
                    }
                }
                catch (DfException ee)
                {
                    if (Trace.WCMOBJECTBAGJOB)
                    {
                        Trace.println(theClass, "deletePreFabObjects: Error= "+ ee);
                        Trace.println(theClass, "deletePreFabObjects: stack trace= "+ ee.getStackTraceAsString());
                    }
                }
            }
        }
        finally
        {
            if (collection != null)
            {
                collection.close();
            }
        }
    }

    // ///////////////////////////////////////////////////////////
    // internal data variables
    // ///////////////////////////////////////////////////////////
    private static final Class theClass = WcmObjectBagJobActionHandler.class;
    private static final String OBJECT_BAG_VSTAMP = "_vstamp_";
    private static final String COUNT_TAG = "count_";
    private static final String ADD_TAG = "add_";

    private static final String OBJECT_BAG = "Object Bag";
    /**
     * This stays null until validatePreFabFolder has run.
     */
    public IDfFolder m_objectBagFolder = null;
}
