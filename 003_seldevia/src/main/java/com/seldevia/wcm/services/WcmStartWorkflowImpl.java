package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.common.IWorkflowTaskAttachment;
import com.seldevia.services.workflow.common.WfUtil;
import com.seldevia.services.workflow.startworkflow.IStartWorkflowConfig;
import com.seldevia.services.workflow.startworkflow.StartWorkflowConfig;
import com.seldevia.services.workflow.startworkflow.StartWorkflowImpl;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.type.IWcmChangeSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class WcmStartWorkflowImpl extends StartWorkflowImpl {

    /**
     * Constructor.
     * @param parent start workflow service context object
     * @param processId the DfId of the workflow template
     * @param changesetId the ChangeSet ID - not required
     * @param dfsession
     * @param appContext
     */
    public WcmStartWorkflowImpl(IWcmStartWorkflow parent, IDfId processId, IDfId changesetId,
            IDfSession dfsession, IWcmAppContext appContext) throws DfException {

        // appContext must be non-null because it is dereferenced in the super call. parent is only
        // checked afterwards.
        super(processId, dfsession, appContext.getSessionManager());

        setChangeSetId((changesetId == null ? null : changesetId.toString()));

        if (parent == null) {
            throw new NullPointerException();
        }
        m_parent = parent;
        m_appContext = appContext;
    }

    /**
     * This method is overridden because the instanciated object is different
     * than default.
     */
    protected StartWorkflowConfig createStartWorkflowConfig() throws DfException {
        return new WcmStartWorkflowConfig();
    }

    /**
     * This method is overridden to add the changeset information to the Config
     * when one exists.
     *
     */
    @Override
    public StartWorkflowConfig getConfig() throws DfException {
        // The cast holds because createStartWorkflowConfig returns a WcmStartWorkflowConfig.
        // Changeset details are reloaded from the repository on every call while an id is set.
        WcmStartWorkflowConfig config = (WcmStartWorkflowConfig) super.getConfig();
        if (getChangeSetId() != null) {
            setExistingChangeSetInfo(getChangeSetId(), config);
        }
        return config;
    }

    /**
     * This method pulls the information for an existing changeset and inserts
     * it into the configuration object.
     */
    protected void setExistingChangeSetInfo(String id, WcmStartWorkflowConfig config) throws DfException {

        IWcmChangeSet changeset = (IWcmChangeSet) getAppContext().getObject(new DfId(id), IWcmChangeSet.class.getName(), getDfSession());
        setExistingChangeSetInfo(changeset, config);
    }

    /**
     * This method sets the changeset information in the Config object.
     */
    private void setExistingChangeSetInfo(IWcmChangeSet changeset, WcmStartWorkflowConfig config) throws DfException {

        Collection files = retrieveExistingChangeSetFiles(changeset);
        Collection supportingFiles = retrieveExistingChangeSetSupportingFiles(changeset);

        config.setExistingChangeSetInfo(changeset.getObjectId().toString(), changeset.getObjectName(), changeset.getTitle(),
                changeset.getPriority(), changeset.getEffectiveDate(), changeset.getPromoteLinks(), files, supportingFiles);
    }

    /**
     * This method retrieves the content files of the changeset.
     */
    private Collection retrieveExistingChangeSetFiles(IWcmChangeSet changeset) throws DfException {
        // Get the supporting folder object ID
        IDfFolder suppFol = changeset.getSupportingDocFolderObject();
        String supFolderId = (suppFol != null ? suppFol.getObjectId().toString() : "");

        IDfCollection dfColl = null;
        LinkedList<String> list = new LinkedList<>();
        try {
            // Get the content of the changeset, only return ID
            dfColl = changeset.getContents("r_object_id");
            while (dfColl.next()) {
                String id = dfColl.getString("r_object_id");
                // The supporting folder is itself a content item of the changeset. It is left out
                // here because its documents are listed separately.
                if (!id.equals(supFolderId)) { // Skip the supporting folder
                    list.add(id);
                }
            }
            return list;
        } finally {
            // Close failures are swallowed so they neither replace the returned list nor mask an
            // exception from the loop.
            if (dfColl != null) {
                try {
                    dfColl.close();
                } catch (DfException ignore) {
                }
            }
        }
    }

    /**
     * This method retrieves the supporting documents of the changeset.
     */
    private Collection retrieveExistingChangeSetSupportingFiles(IWcmChangeSet changeset) throws DfException {
        IDfFolder folder = changeset.getSupportingDocFolderObject();
        if (folder == null) {
            // This is a shared immutable empty list, and callers must not add to it.
            return Collections.EMPTY_LIST;
        }

        IDfCollection dfColl = null;
        LinkedList<String> list = new LinkedList<>();
        try {
            dfColl = folder.getContents("r_object_id");
            while (dfColl.next()) {
                String id = dfColl.getString("r_object_id");
                list.add(id);
            }
            return list;
        } finally {
            if (dfColl != null) {
                try {
                    dfColl.close();
                } catch (DfException ignore) {
                }
            }
        }
    }

    /**
     * Store the change set id in 'm_sCSetId'. If the passed Id is all 0's, then
     * no changeset should be assosciated with the process.
     */
    protected void setChangeSetId(String id) {

        if (id != null && "0000000000000000".equals(id)) {
            m_sCSetId = null;
        } else {
            m_sCSetId = id;
        }
    }

    /**
     * Return internal changeset id.
     */
    protected String getChangeSetId() {
        return m_sCSetId;
    }

    /**
     * Gets the current IWcmAppContext.
     *
     * @return the current IWcmAppContext
     */
    protected IWcmAppContext getAppContext() {
        return m_appContext;
    }

    /**
     * This method is overridden to perform all cleanup and perform changeset
     * attachment.
     */
    public IDfId runWorkflow(IStartWorkflowConfig wfconfig) throws DfException {
        WcmStartWorkflowConfig wcmwfconfig = (WcmStartWorkflowConfig) wfconfig;
        IDfWorkflow workflowObj = null;

        // The readiness check runs outside the try, so a failed check throws before anything is
        // created and no cleanup is attempted.
        assertAttachmentsWorkflowReady(wcmwfconfig);

        try {
            workflowObj = initWorkflow(wcmwfconfig);
            if (wcmwfconfig.isAliasAssignmentRequired()) {
                commitAliasInfo(wcmwfconfig, workflowObj);
            }
                if (wcmwfconfig.isPerformerAssignmentRequired()) {
                    commitDynamicPerfInfo(wcmwfconfig, workflowObj);
                }
            // The workflow must exist and have an object id before commitAttachmentInfo, which
            // records that id on the changeset.
            workflowObj.execute();
            commitAttachmentInfo(wcmwfconfig, workflowObj);
            return workflowObj.getObjectId();

        } catch (RuntimeException e) {
            this.cleanUpOnRunWorkflowError(wcmwfconfig, workflowObj);
            throw e;
        } catch (DfException e) {
            this.cleanUpOnRunWorkflowError(wcmwfconfig, workflowObj);
            throw e;
        }
    }// run workflow

    /**
     * This method is overridden for changeset attachment handling.
     */
    // This replaces the content cabinet folder with the changeset Id before
    // adding
    // the attachment.
    @Override
    protected void commitAttachmentInfo(IStartWorkflowConfig wfconfig, IDfWorkflow workflowObj) throws DfException {
        WcmStartWorkflowConfig wcmwfconfig = (WcmStartWorkflowConfig) wfconfig;

        // Commit the changeset
        commitChangeSetAttachmentInfo(wcmwfconfig, workflowObj);

        // The config must hold at least one attachment. Only the first one is used, and its
        // documents are replaced by the single changeset id.
        IDfList dflist = wcmwfconfig.getAttachments();
        IWorkflowTaskAttachment attach = (IWorkflowTaskAttachment) dflist.get(0);
        attach.removeDocuments();

        // Add in the changeset id.
        dflist.removeAll();
        dflist.append(new DfId(this.getChangeSetId()));
        attach.addDocuments(dflist);

        super.commitAttachmentInfo(wcmwfconfig, workflowObj);
    }

    /**
     * This internal method is used to roll-back the workflow run in the event
     * of a failure. The workflowObj may be null.
     */
    protected void cleanUpOnRunWorkflowError(IWcmStartWorkflowConfig wfconfig, IDfWorkflow wfObj) {

        // Remove-Update the changeset that was created.
        try {
            IWcmAppContext acontext = this.getAppContext();

            IDfId cSId = new DfId(this.getChangeSetId());

            if (cSId != null && !cSId.isNull()) {
                IWcmChangeSet cset = (IWcmChangeSet) acontext.getObject(cSId, IWcmChangeSet.class.getName(), getDfSession());

                // Clear-out the workflow doc-base ID
                cset.setProcessWorkflowId(null);

                // If this is a new workflow changeset, then delete it.
                if (wfconfig.getChangeSetId() == null || wfconfig.getChangeSetId().isNull()) {
                    IWcmChangeSetService csservice;
                    csservice = (IWcmChangeSetService) acontext.getService(IWcmChangeSetService.class.getName());
                    csservice.deleteChangeSet(cSId);
                    // The id is cleared after deletion so later calls do not load the deleted
                    // changeset.
                    this.setChangeSetId(null);
                }
            }
        } catch (DfException e) {
            // "pokemon" exception handling here. There is nothing useful that
            // can be
            // done with the exception if it occurs. It is enough just to fail
            // here.
        }

        // Abort the workflow
        try {
            if (wfObj != null) {
                // Abort is attempted only when the current user is the workflow supervisor.
                boolean bImSupervisor = this.getCurrentUserName().equals(wfObj.getSupervisorName());
                int state = wfObj.getRuntimeState();
                if (state == 1 || state == 3) {
                    if (bImSupervisor) {
                        wfObj.abort();
                    }
                }
                // The state is read again because abort can change it. The destroy check must see
                // the state after the abort.
                state = wfObj.getRuntimeState();
                if (state == 0 || state == 2 || state == 4) {
                    wfObj.destroy();
                }
            }
        } catch (DfException e) {
            // "pokemon" exception handling here. There is nothing useful that
            // can be
            // done with the exception if it occurs. It is enough just to fail
            // here.
        }

        // Remove changeset attachment.
        try {
            IDfList dflist = wfconfig.getAttachments();
            IWorkflowTaskAttachment attach = (IWorkflowTaskAttachment) dflist.get(0);
            attach.removeDocuments();
        } catch (DfException e) {
            // "pokemon" exception handling here. There is nothing useful that
            // can be
            // done with the exception if it occurs. It is enough just to fail
            // here.
        }

    }

    /**
     * This method commits the ChangeSet information of the configuration
     * object, creating a new changeset when none exists, and sets the workflow
     * id on the changeset. A workflow-ready check has been performed before
     * calling this method, so the doc IDs and changeset ID contained in the
     * configurtion object are assumed to be good.
     *
     * Precondition:
     *   - workflow-ready checks have been made prior to this.
     *   - workflows have been instanciated.
     *
     * Postcondition:
     *   - changeset has been set to the workflow.
     */
    protected void commitChangeSetAttachmentInfo(IWcmStartWorkflowConfig wfconfig, IDfWorkflow workflowObj) throws DfException {
        IWcmChangeSet cset;

        // The config must return an IDfId object here, since it is not null-checked. An id whose
        // isNull() is true selects the create path.
        if (!wfconfig.getChangeSetId().isNull()) {
            cset = commitExistingChangeSetInfo((WcmStartWorkflowConfig) wfconfig);
        } else {
            cset = commitNewChangeSetInfo((WcmStartWorkflowConfig) wfconfig);
        }

        // Notify the changeset of the workflow id.
        cset.setProcessWorkflowId(workflowObj.getObjectId());
    }

    /**
     * This method adds any files selected for the changeset and is added to the
     * changeset.
     *
     */
    private IWcmChangeSet commitExistingChangeSetInfo(WcmStartWorkflowConfig wfconfig) throws DfException {

        IWcmAppContext appContext = getAppContext();
        IWcmChangeSet changeset = (IWcmChangeSet) appContext.getObject(wfconfig.getChangeSetId(), IWcmChangeSet.class.getName(),
                getDfSession());

        // A field is written only when the config supplies a non-null value that differs from the
        // stored one. bRequireSave avoids a save when no attribute changed.
        boolean bRequireSave = false;

        try {
            if (wfconfig.getChangeSetName() != null && !wfconfig.getChangeSetName().equals(changeset.getObjectName())) {
                changeset.setObjectName(wfconfig.getChangeSetName());
                bRequireSave = true;
            }

            if (wfconfig.getChangeSetDescription() != null && !wfconfig.getChangeSetDescription().equals(changeset.getTitle())) {
                changeset.setTitle(wfconfig.getChangeSetDescription());
                bRequireSave = true;
            }

            if (wfconfig.getChangeSetPriority() != null && !wfconfig.getChangeSetPriority().equals(changeset.getPriority())) {
                changeset.setPriority(wfconfig.getChangeSetPriority());
                bRequireSave = true;
            }

            if (wfconfig.getChangeSetEffectiveDate() != null
                    && !wfconfig.getChangeSetEffectiveDate().getDate().equals(changeset.getEffectiveDate())) {
                changeset.setEffectiveDate(wfconfig.getChangeSetEffectiveDate().getDate());
                bRequireSave = true;
            }

            // The promote links are not updated for an existing changeset.
            // Assume all existing changeset always have their promote links set
            // correctly.
            // Case 1: The items can be both in the add & remove list!!! This
            // results from removing an existing item and then adding it again.
            // Removed links must be handled first.

            // Remove existing files (DEL)
            if (wfconfig.isExistingChangeSetFilesModified()) {
                // This runs before the ADD loop. An id that is in both lists is therefore removed
                // first and then added back.
                synchUpChangeSetFiles(wfconfig, changeset);
            }

            // Add any additional files specified for the ChangeSet (ADD)
            List addedFiles = new LinkedList(wfconfig.getAddedChangeSetFiles());
            Iterator iter = addedFiles.iterator();
            while (iter.hasNext()) {
                IDfId dfId = new DfId((String) iter.next());
                changeset.addFile(dfId);
                wfconfig.removeChangeSetFile(dfId);
            }

            // Remove supporting files (DEL)
            if (wfconfig.isExistingSupportingFilesModified()) {
                synchUpSupportingFiles(wfconfig, changeset);
            }

            // Add supporing files (ADD)
            List addedSupportFiles = new LinkedList(wfconfig.getAddedSupportingFiles());
            Iterator iter1 = addedSupportFiles.iterator();
            while (iter1.hasNext()) {
                String id = (String) iter1.next();
                IDfId dfId = new DfId(id);
                try {
                    changeset.addSupportingFile(dfId);
                } // "documents folder element already exists" is ignored.
                catch (DfException e) {
                    if (e.getErrorCode() == 256) {
                        String msg = e.getMessage();
                        if (msg.startsWith("[DM_SYSOBJECT_E_ALREADY_LINKED]")) {
                            // An id that is already linked skips removeSupportingFile, so it stays
                            // in the config's added set.
                            continue;
                        }
                        throw e; // This is real failure.
                    }
                    throw e; // anything else must also be real exception
                }
                // A processed id is dropped from the config so a repeated commit does not add it
                // again.
                wfconfig.removeSupportingFile(dfId);
            }

            if (bRequireSave) {
                changeset.save();
            }

            // The config is refreshed from the changeset so its file lists reflect what is now
            // stored.
            setExistingChangeSetInfo(changeset, wfconfig);
        } catch (DfException e) {
            if (changeset != null) {
                try {
                    // Revert discards unsaved attribute changes. A failure to revert is swallowed
                    // so the original exception is the one rethrown.
                    changeset.revert();
                } catch (DfException ignore) {
                }
            }
            throw e;
        }

        return changeset;
    }

    private IWcmChangeSet commitNewChangeSetInfo(WcmStartWorkflowConfig wfconfig) throws DfException {

        IWcmAppContext appContext = getAppContext();
        IWcmChangeSetService csservice;
        csservice = (IWcmChangeSetService) appContext.getService(IWcmChangeSetService.class.getName());

        IDfId csId = csservice.createChangeSet(wfconfig.getChangeSetName(), true);

        // Store the changeset ID. From now on, this changeset must be retrieved
        // if
        // you need to access it.
        setChangeSetId(csId.toString());

        IWcmChangeSet changeset = (IWcmChangeSet) appContext.getObject(csId, IWcmChangeSet.class.getName(), getDfSession());

        if (wfconfig.getChangeSetDescription() != null) {
            changeset.setTitle(wfconfig.getChangeSetDescription());
        }

        if (wfconfig.getChangeSetPriority() != null) {
            changeset.setPriority(wfconfig.getChangeSetPriority());
        }

        if (wfconfig.getChangeSetEffectiveDate() != null) {
            changeset.setEffectiveDate(wfconfig.getChangeSetEffectiveDate().getDate());
        }

        // Add the promote links.
        changeset.setPromoteLinks(wfconfig.getChangeSetPromoteLinks());

        // Add any files specified via the configuration object
        Set addedFiles = wfconfig.getAddedChangeSetFiles();
        Iterator iter = addedFiles.iterator();
        while (iter.hasNext()) {
            IDfId dfId = new DfId((String) iter.next());
            changeset.addFile(dfId);
        }

        // Add any additional supporting docs specified for the ChangeSet.
        Set addedSupportFiles = wfconfig.getAddedSupportingFiles();
        Iterator iter1 = addedSupportFiles.iterator();
        while (iter1.hasNext()) {
            String id = (String) iter1.next();
            IDfId dfId = new DfId(id);
            try {
                changeset.addSupportingFile(dfId);
            } // "documents folder element already exists" is ignored.
            catch (DfException e) {
                if (e.getErrorCode() == 256) {
                    String msg = e.getMessage();
                    if (msg.startsWith("[DM_SYSOBJECT_E_ALREADY_LINKED]")) {
                        continue;
                    }
                    throw e; // This is real failure.
                }
                throw e; // anything else must also be real exception
            }
        }
        // The save is unconditional because every attribute and file was just set on a new object.
        changeset.save();
        return changeset;
    }

    /**
     * Synchronize the existing document associate with the changset. Remove
     * document as needed.
     */
    private void synchUpChangeSetFiles(WcmStartWorkflowConfig wfconfig, IWcmChangeSet changeset) throws DfException {
        Set removedFiles = wfconfig.getRemovedExistingChangeSetFiles();

        IDfCollection dfcoll = null;
        try {
            dfcoll = changeset.getContents("r_object_id");
            while (dfcoll.next()) {
                String id = dfcoll.getString("r_object_id");
                // Only ids that are both in the changeset and in the removed set are removed.
                // Removed ids that are no longer present are ignored.
                if (removedFiles.contains(id)) {
                    changeset.removeFile(new DfId(id));
                }
            }
        } finally {
            if (dfcoll != null) {
                try {
                    dfcoll.close();
                } catch (DfException ignore) {
                }
            }
        }
    }

    /**
     * Synchronize the existing supporting document associate with the changset.
     * Remove document as needed.
     */
    private void synchUpSupportingFiles(WcmStartWorkflowConfig wfconfig, IWcmChangeSet changeset) throws DfException {
        Set removedFiles = wfconfig.getRemovedExistingSupportingFiles();

        IDfCollection dfcoll = null;
        try {
            IDfFolder supfol = changeset.getSupportingDocFolderObject();
            dfcoll = supfol.getContents("r_object_id");
            while (dfcoll.next()) {
                String id = dfcoll.getString("r_object_id");
                // The listing comes from the supporting folder, so only supporting documents can
                // be removed here, not content files.
                if (removedFiles.contains(id)) {
                    changeset.removeSupportingFile(new DfId(id));
                }
            }
        } finally {
            if (dfcoll != null) {
                try {
                    dfcoll.close();
                } catch (DfException ignore) {
                }
            }
        }
    }

    /**
     * Assert that all attached content is workflow ready.
     */
    protected void assertAttachmentsWorkflowReady(WcmStartWorkflowConfig wfconfig) throws DfException {
        // Do nothing if skipping check is set.
        if (wfconfig.getSkipWorkflowReadyCheckFlag()) {
            return;
        }

        IDfId csId = wfconfig.getChangeSetId();

        // For an existing changeset, check its contents and the newly added
        // files.
        if (csId != null && !csId.isNull()) {
            // For an existing changeset, both its stored contents and the newly added files are
            // checked. Only the first incompatible object is named in the exception.
            IDfList list = m_parent.getWorkflowIncompatibleChangeSetContents(csId);
            if (list != null && list.getCount() > 0) {
                throw new RuntimeException("Object '" + ((IDfTypedObject) list.get(0)).getString("r_object_id")
                        + "' is not workflow ready");
            }

            // Get the list of the incompatible documents added for attachment
            // to this changeset.
            list = m_parent.getWorkflowIncompatibleDocuments(WfUtil.dfList(wfconfig.getAddedChangeSetFiles()));
            if (list != null && list.getCount() > 0) {
                throw new RuntimeException("Object '" + ((IDfTypedObject) list.get(0)).getString("r_object_id")
                        + "' is not workflow ready");
            }
        }

        // Otherwise check all the files of the configuration.
        else {
            // For a new changeset, every file in the config is checked.
            IDfList list = m_parent.getWorkflowIncompatibleDocuments(wfconfig.getChangeSetFiles());

            if (list != null && list.getCount() > 0) {
                throw new RuntimeException("Object '" + ((IDfTypedObject) list.get(0)).getString("r_object_id")
                        + "' is not workflow ready");
            }
        }
    }

    /** changeset documentum id. */
    private String m_sCSetId;

    private final IWcmAppContext m_appContext;

    private final IWcmStartWorkflow m_parent;

}
