package com.seldevia.pcm.servermethod;

import com.seldevia.bpm.rtutil.ActivityParameter;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfProperties;
import com.seldevia.mthdservlet.IDmMethod;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.descriptor.WorkflowConfigDomObj;

import java.io.OutputStream;
import java.util.Map;

/**
 * Put the file named by a workflow config option into a workflow package
 */
public class UploadConfigFileToPackage extends BPMActivity implements IDmMethod {

  /**
   * Puts the document named by a config option into a workflow package, replacing any package of
   * the same name. The workitem is completed whether or not the document is found.
   */
  public void execute(Map params, OutputStream ostream) throws Exception {

    // Get the Documentum docbase session object
    IDfSession session = null;
    try {
      initWorkflowParams(params);

      // Login the method.
      login();

      // Acquire the workitem passed to this method
      acquireWorkitem();

      if (Trace.PCMWORKFLOWCONFIG)
        Trace.println(theClass, "-----------Workitem acquired----------");

      // bofore using workitemId, make sure that it was acquired
      String workItemId = this.getWorkitemId(); 
      IDfId workItemIdfId = new DfId(workItemId);

      // Retrieve workflow Activity custom parameters set at workflow design time
      ActivityParameter ap = new ActivityParameter();
      ap.init(this.getSessionManager(), this.getDocbase());
      IDfProperties props = ap.getParameters(new DfId(this.getWorkitemId()));

      // configPackage - name of the workflow package with workflow configuration options file
      String configPackage = props.getString("configpackage").trim();
      if (Trace.PCMWORKFLOWCONFIG)
        Trace.println(theClass, "configPackage:  " + configPackage);

      // optionname - workflow option_name
      String optionname = props.getString("optionname").trim();
      if (Trace.PCMWORKFLOWCONFIG)
        Trace.println(theClass, "optionname:     " + optionname);

      // filepackage - name of the workflow package to put the option file into
      String filepackage = props.getString("filepackage").trim();
      if (Trace.PCMWORKFLOWCONFIG)
        Trace.println(theClass, "filepackage:    " + filepackage);

      // portletpackage - name of the workflow package with the portlet
      String portletPackage = props.getString("portletpackage").trim();
      if (Trace.PCMWORKFLOWCONFIG)
        Trace.println(theClass, "portletpackage: " + portletPackage);

      // Get configuration file ID
      IDfId configDocId = getPackageObjectIdByName(configPackage);
      if (Trace.PCMWORKFLOWCONFIG)
        Trace.println(theClass, "Config ID:      " + configDocId.getId());

      // Get portlet object ID from parameter
      IDfId portletId = getPackageObjectIdByName(portletPackage);
      if (Trace.PCMWORKFLOWCONFIG)
        Trace.println(theClass, "Portlet ID:     " + portletId.getId());

      // get session to workflow docbase
      session = getSession();

      // Get outFile path from configuration file
      if (Trace.PCMWORKFLOWCONFIG)
        Trace.println(theClass, "Reading workflow config option file: " + configDocId.getId());
      WorkflowConfigDomObj pd = new WorkflowConfigDomObj(((IDfDocument) session.getObject(configDocId)).getContent());
      // The option's value is taken as a repository path to the file.
      String outFilePath = pd.getFixedParam(optionname);      
      if (Trace.PCMWORKFLOWCONFIG) {
        Trace.println(theClass, "Option: " + optionname + " File Path: " + outFilePath);
      }

      // Read portlet publish states
      String[] states = getPortletPublishStates(portletId, session);

      // Get the outFile document in the first publish state
      IDfDocument outDoc = (IDfDocument)getObjectByPathAndState(outFilePath, states[0], session);
      // If no document has that path and state, the packages are left unchanged.
      if(outDoc != null) {
        // Add object Id (outDoc) to package (filepackage)
        IDfList list = new DfList();
        list.append(outDoc.getObjectId());
        // WorkItem
        IDfWorkitem workItem = (IDfWorkitem) session.getObject(workItemIdfId);
        // Check if the package exist.
        IDfCollection coll = workItem.getAllPackages( null );
        // An existing package with the target name is removed first, so addPackage replaces its
        // contents instead of clashing. Only the first match is removed.
        while ( coll.next() ) {
          String packageName = coll.getString( "r_package_name" );
          if( packageName.equals(filepackage) == false )
            continue;
          // Exists. Remove it.
          if (Trace.PCMWORKFLOWCONFIG)
            Trace.println(theClass, "Removing package " + packageName);
          workItem.removePackage( filepackage );
          break;
        }
        // Create package and Add document
        workItem.addPackage( filepackage, "dm_document", list );
        if (Trace.PCMWORKFLOWCONFIG)
          Trace.println(theClass, "Added file '" + outDoc.getObjectId() + " to '" + filepackage + "' package.");        
      }
      // Complete the workitem. This also releases the workitem.
      completeWorkitem();
      if (Trace.PCMWORKFLOWCONFIG)
        Trace.println(theClass, "----------Workitem completed----------");
    }
    catch (DfException e) {
      e.printStackTrace();
      throw e;
    }
    finally {
      if (session != null)
        releaseSession(session);
    }
  }

  private static final Class theClass = UploadConfigFileToPackage.class;
}
