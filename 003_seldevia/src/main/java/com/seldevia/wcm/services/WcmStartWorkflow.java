/*
 * Checks whether documents are ready to enter a workflow, manages which process templates are
 * offered, and starts workflows that can carry a change set. The readiness path runs a read-only
 * DQL query, passes each result row to getDocumentWorkflowReadyStatus and keeps only the rows that
 * return a non-zero bitmask. Template availability is a folder link: a process linked into
 * WORKFLOW_FOLDER is listed by getWorkflowTemplates if its r_definition_state is 2. Session,
 * context and version calls forward to an embedded WcmService. getConfig and startWorkflow build a
 * WcmStartWorkflowImpl on a session-manager session and release that session in finally.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfProcess;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.startworkflow.IStartWorkflowConfig;
import com.seldevia.services.workflow.startworkflow.StartWorkflow;
import com.seldevia.services.workflow.startworkflow.StartWorkflowImpl;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.WcmWebviewRenditionState;
import com.seldevia.wcm.WcmWorkflowUtil;
import com.seldevia.wcm.type.IWcmChangeSet;

import java.util.ResourceBundle;

public class WcmStartWorkflow extends StartWorkflow implements
		IWcmStartWorkflow {
	/**
	 * Receives every service-level call (bundle, app context, sessions, vendor, version,
	 * compatibility) instead of the superclass.
	 */
	private WcmService m_baseService = new WcmService();

	/**
	 * Shared by link, unlink and the FOLDER() filter, so a template shows up in
	 * getWorkflowTemplates only after makeWorkflowTemplateAvailable has linked it here.
	 */
	private static final String WORKFLOW_FOLDER = "/System/Applications/WebPublisher";

	public ResourceBundle getServiceResourceBundle() {
		return m_baseService.getServiceResourceBundle();
	}

	public IWcmAppContext getWcmAppContext() {
		return m_baseService.getWcmAppContext();
	}

	public void init(IWcmAppContext wcmAppContext, ResourceBundle bundle) {
		m_baseService.init(wcmAppContext, bundle);
	}

	public void releaseDfSession(IDfSession session) {
		m_baseService.releaseDfSession(session);
	}

	public IDfSession getDfSession() throws DfException {
		return m_baseService.getDfSession();
	}

	public String getVendorString() {
		return m_baseService.getVendorString();
	}

	public String getVersion() {
		return m_baseService.getVersion();
	}

	public boolean isCompatible(String version) {
		return m_baseService.isCompatible(version);
	}

	/**
	 * Queries documents filed in the change set's folder and runs the lock, replica, web and
	 * workflow checks, but not the change-set membership check. Returns null when no document
	 * fails a check.
	 */
	public IDfList getWorkflowIncompatibleChangeSetContents(IDfId changesetId)
			throws DfException {
		IDfList dflist = null;
		IDfSession session = null;
		try {
			IWcmAppContext appContext = getWcmAppContext();
			session = getSession(appContext.getDocbase());
			IWcmChangeSet changeset = ((IWcmChangeSet) appContext.getObject(
					changesetId, IWcmChangeSet.class.getName(), session));
			// ORDER BY 2 sorts on the second selected column, i_is_replica.
			String strDQL = new StringBuffer(140)
			.append("SELECT a_special_app,i_is_replica,object_name,r_lock_owner,r_object_id FROM dm_document ")
			.append("WHERE FOLDER(ID('").append(changesetId.toString()).append("')) ")
			.append("ORDER BY 2")
			.toString();
			dflist = getNonWebReadyObjectsFromQuery(strDQL, session, true, true, true, false, true);
		} finally {
			if (session != null) {
				releaseSession(session);
			}
		}
		return dflist;
	}

	/**
	 * Returns null for a null or empty id list without opening a session. The buffer is pre-sized
	 * at about 19 characters per id.
	 */
	public IDfList getWorkflowIncompatibleDocuments(IDfList ids)
			throws DfException {
		if ((ids == null) || (ids.getCount() == 0)) {
			return null;
		}
		IDfList dflist = null;
		IDfSession session = null;
		try {
			IWcmAppContext appContext = getWcmAppContext();
			session = getSession(appContext.getDocbase());
			StringBuffer dql = new StringBuffer(140 + ids.getCount() * 19)
					.append("SELECT a_special_app,i_is_replica,object_name,r_lock_owner,r_object_id FROM dm_document ")
					.append("WHERE r_object_id IN (");
			// WcmWorkflowUtil writes the ids into the IN (...) clause that the preceding append
			// opened.
			WcmWorkflowUtil.buildValueList(WcmWorkflowUtil
					.enumeration(ids), dql);
			dql.append(") ORDER BY 2");
			// All five checks apply here, including membership in a change set.
			dflist = getNonWebReadyObjectsFromQuery(dql.toString(), session,
					true, true, true, true, true);
		} finally {
			releaseSession(session);
		}
		return dflist;
	}

	/**
	 * The query must select r_lock_owner, a_special_app and i_is_replica, because each row is
	 * handed as the typed object to getDocumentWorkflowReadyStatus, which reads those attributes.
	 * The list is created on the first failing row, so callers get null rather than an empty list
	 * when every row passes.
	 */
	IDfList getNonWebReadyObjectsFromQuery(String strDQL, IDfSession session,
			boolean checkLockStatus, boolean checkReplicaStatus,
			boolean checkWebStatus, boolean checkCsStatus, boolean checkWfStatus)
			throws DfException {
		IDfList dflist = null;
		IDfCollection coll = null;
		try {
			DfQuery query = new DfQuery();
			query.setDQL(strDQL);
			coll = query.execute(session, IDfQuery.DF_READ_QUERY);

			 while (coll.next()) {
	                int errorCode = getDocumentWorkflowReadyStatus(
			                coll, 
			                checkLockStatus, 
			                checkReplicaStatus,
			                checkWebStatus, 
			                checkCsStatus, 
			                checkWfStatus);
	                if (errorCode != 0) {
	                    if (dflist == null) {
	                        dflist = new DfList();
	                    }
	                    dflist.append(coll.getTypedObject());
	                }
	            }
		} finally {
			if (coll != null) {
				// An exception from close is swallowed so that it cannot replace an exception
				// already thrown by the query or the loop.
				try {
					coll.close();
				} catch (DfException ignore) 
				{ }
			}
		}
		return dflist;
	}

	/**
	 * The link only takes effect in the repository after save. Until then getWorkflowTemplates
	 * does not see the template.
	 */
	public void makeWorkflowTemplateAvailable(IDfId wfId) throws DfException {
		IDfSession session = null;
		try {
			session = getSession(getWcmAppContext().getDocbase());
			IDfProcess wfObj = (IDfProcess) session.getObject(wfId);
			wfObj.link(WORKFLOW_FOLDER);
			wfObj.save();
		} finally {
			releaseSession(session);
		}
	}

	public void makeWorkflowTemplateUnavailable(IDfId wfId) throws DfException {
		IDfSession session = null;
		try {
			session = getSession(getWcmAppContext().getDocbase());
			IDfProcess wfObj = (IDfProcess) session.getObject(wfId);
			wfObj.unlink(WORKFLOW_FOLDER);
			wfObj.save();
		} finally {
			releaseSession(session);
		}
	}

	/**
	 * The two-argument factory passes a null change set id, so the inherited start path also gets
	 * a WcmStartWorkflowImpl.
	 */
	protected StartWorkflowImpl createStartWorkflowImpl(IDfId processId,
			IDfSession dfsession) throws DfException {
		return createStartWorkflowImpl(processId, null, dfsession);
	}

	protected WcmStartWorkflowImpl createStartWorkflowImpl(IDfId processId,
			IDfId changesetId, IDfSession dfsession) throws DfException {
		return new WcmStartWorkflowImpl(this, processId, changesetId, dfsession, getWcmAppContext());
	}

	/**
	 * Returns r_object_id and object_name plus any validated extra attributes for installed
	 * templates in WORKFLOW_FOLDER. When none match, the result is an empty list, not null.
	 */
	public IDfList getWorkflowTemplates(String addlAttr) throws DfException {
		IDfSession session = null;
		IDfCollection collection = null;
		try {
			session = getSession(getWcmAppContext().getDocbase());
			IDfList idfList = new DfList();

			IDfQuery query = new DfQuery();
			StringBuffer sb = new StringBuffer(150);
			sb.append("SELECT r_object_id,object_name");
			if (addlAttr != null && addlAttr.length() > 0) {
				// Only a comma-separated list of identifiers reaches the DQL text. For example,
				// "title, subject" passes, while "title;x" or "a,,b" throws before any query runs.
				if (!isAttributeNameList(addlAttr))
					throw new IllegalArgumentException("Invalid attribute list: " + addlAttr);
				sb.append(',').append(addlAttr);
			}
			sb.append(" FROM dm_process WHERE ")
			  .append("r_definition_state=2 AND FOLDER('")
			  .append(WORKFLOW_FOLDER)
			  .append("')");
			query.setDQL(sb.toString());
			collection = query.execute(session, IDfQuery.DF_READ_QUERY);

			while (collection.next()) {
				idfList.append(collection.getTypedObject());
			}

			return idfList;
		} finally {
			if (collection != null) {
				try {
					collection.close();
				} catch (DfException ignore) {
				}
			}
			if (session != null) {
				releaseSession(session);
			}
		}
	}

	private static boolean isAttributeNameList(String attrs) {
		// A limit of -1 keeps trailing empty pieces, so "a," splits into "a" and "". The empty
		// piece fails the pattern, which rejects the list.
		String[] names = attrs.split(",", -1);
		for (int i = 0; i < names.length; i++) {
			if (!names[i].trim().matches("[A-Za-z_][A-Za-z0-9_]*"))
				return false;
		}
		return true;
	}

	/**
	 * The session comes from the session manager for the given docbase, not the app-context
	 * docbase. It is released only if it was obtained.
	 */
	public IWcmStartWorkflowConfig getConfig(IDfId processId, IDfId changeSetId,
			String docbase) throws DfException {
		IDfSession dfsession = null;
		IDfSessionManager smgr = getSessionManager();
		try {
			dfsession = smgr.getSession(docbase);

			WcmStartWorkflowImpl impl = createStartWorkflowImpl(processId,
					changeSetId, dfsession);

			// The cast requires that the impl's config is an IWcmStartWorkflowConfig.
			return (IWcmStartWorkflowConfig) impl.getConfig();
		} finally {
			if (smgr != null && dfsession != null) {
				smgr.release(dfsession);
			}
		}
	}

	public IStartWorkflowConfig getConfig(IDfId processId, String docbase)
			throws DfException {
		return getConfig(processId, null, docbase);
	}

	/**
	 * A config that is not an IWcmStartWorkflowConfig fails with ClassCastException before any
	 * session is opened. The docbase, process id and change set id all come from the config.
	 */
	public IDfId startWorkflow(IStartWorkflowConfig config) throws DfException {
		IWcmStartWorkflowConfig wpconfig = (IWcmStartWorkflowConfig) config;
		IDfSession dfsession = null;

		IDfSessionManager smgr = getSessionManager();
		try {
			dfsession = smgr.getSession(wpconfig.getDocbase());
			WcmStartWorkflowImpl impl = createStartWorkflowImpl(wpconfig
					.getProcessId(), wpconfig.getChangeSetId(), dfsession);

			return impl.runWorkflow(wpconfig);
		} finally {
			if (smgr != null && dfsession != null) {
				smgr.release(dfsession);
			}
		}
	}

	public int getDocumentWorkflowReadyStatus(IDfTypedObject document) throws DfException {	
		return getDocumentWorkflowReadyStatus(document, true, true, true, true, true);
	}
	
    /**
     * Builds a bitmask from the enabled checks: locked 1, associated with a workflow 2, not
     * web-ready 4, in a change set 8, replica 0x10. An empty lock owner counts as unlocked. For
     * example, a locked replica that passes the other checks gives 1 | 0x10 = 17. The result is 0
     * only when no enabled check fails.
     */
    protected int getDocumentWorkflowReadyStatus(
            IDfTypedObject document, 
            boolean checkLockStatus, 
            boolean checkReplicaStatus,
            boolean checkWebStatus, 
            boolean checkCsStatus, 
            boolean checkWfStatus) throws DfException {
        String lockOwner = document.getString("r_lock_owner");
        String specialApp = document.getString("a_special_app");
        boolean isReplica = document.getBoolean("i_is_replica");
        boolean failedLockCheck = checkLockStatus && (lockOwner != null && lockOwner.length() > 0);
        boolean failedWebCheck = checkWebStatus && (WcmUtil.decodeHTMLRenditionStateFlag(specialApp) != WcmWebviewRenditionState.READY);
        boolean failedCsCheck = checkCsStatus && (WcmUtil.decodePartOfChangeSetFlag(specialApp));
        boolean failedWfCheck = checkWfStatus && (WcmUtil.decodeAssociateWithWorkflowFlag(specialApp));
        boolean failedReplicaCheck = checkReplicaStatus && (isReplica);
        int errorCode = 0;
        if (failedLockCheck || failedWebCheck || failedCsCheck || failedWfCheck || failedReplicaCheck) {
            // locked
            if (failedLockCheck) {
                errorCode = errorCode | 1;
            }
            // not web ready
            if (failedWebCheck) {
                errorCode = errorCode | 4;
            }
            // part of a change set
            if (failedCsCheck) {
                errorCode = errorCode | 8;
            }
            // associated with a workflow
            if (failedWfCheck) {
                errorCode = errorCode | 2;
            }
            // replica
            if (failedReplicaCheck) {
                errorCode = errorCode | 0x10;
            }
        }
        return errorCode;
    }
}
