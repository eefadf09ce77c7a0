/*
 * Holds the options for starting a workflow with a change set: the set's name, description,
 * priority, effective date and promote-links flag, a skip-ready-check flag, and two parallel file
 * groups. Change-set files and supporting files are each tracked as id strings in three
 * collections: existing ids loaded by setExistingChangeSetInfo, existing ids removed since then,
 * and newly added ids. The add and remove methods move ids between these collections, and the
 * getters then return existing ids followed by added ones. Until setExistingChangeSetInfo runs,
 * the existing and removed collections are immutable empty collections.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.services.workflow.startworkflow.StartWorkflowConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class WcmStartWorkflowConfig extends StartWorkflowConfig implements
		IWcmStartWorkflowConfig {

	/**
	 * Defaults to false.
	 */
	private boolean m_skipWorkflowReadyCheck;
	
	// New Change Set properties
	private Date m_effectiveDate;
	private String m_sCSetName;
	/**
	 * Set only by setExistingChangeSetInfo.
	 */
	private String m_cSId;
	private String m_sCSetDesc;
	private String m_sCSetPriority;
	private boolean m_sCSetPromoteLinks;

	// New Supporting Files
	private Set m_supportingFiles = new HashSet();

	// Existing Supporting Files
	private List m_existingSupportingFiles = Collections.EMPTY_LIST;
	/**
	 * Stays the immutable empty set until setExistingChangeSetInfo swaps in a HashSet.
	 */
	private Set m_existingRemovedSupportingFiles = Collections.EMPTY_SET;

	// New Change Set Files
	private Set m_cSetNewFiles = new HashSet();

	// Existing Change Set Files
	private List m_cSetExistingFiles = Collections.EMPTY_LIST;
	/**
	 * Non-empty only after setExistingChangeSetInfo has run and an existing file has been removed.
	 */
	private Set m_cSetRemovedExistingFiles = Collections.EMPTY_SET;

	private static final long serialVersionUID = 4976501987368270189L;

	/**
	 * Builds a new DfTime on each call, or returns null when no date is set.
	 */
	public IDfTime getChangeSetEffectiveDate() throws DfException {
		if (m_effectiveDate == null)
			return null;
		else
			return new DfTime(m_effectiveDate);
	}

	public String getChangeSetName() throws DfException {
		return m_sCSetName;
	}

	public String getChangeSetPriority() throws DfException {
		return m_sCSetPriority;
	}

	public String getChangeSetDescription() throws DfException {
		return m_sCSetDesc;
	}

	public boolean getChangeSetPromoteLinks() throws DfException {
		return m_sCSetPromoteLinks;
	}

	public void setChangeSetDescription(String desc) throws DfException {
		m_sCSetDesc = desc;
	}

	public void setChangeSetEffectiveDate(IDfTime date) throws DfException {
		m_effectiveDate = date.getDate();
	}

	public void setChangeSetName(String name) throws DfException {
		m_sCSetName = name;
	}

	public void setChangeSetPriority(String priority) throws DfException {
		m_sCSetPriority = priority;
	}

	public void setChangeSetPromoteLinks(boolean promoteLinks)
			throws DfException {
		m_sCSetPromoteLinks = promoteLinks;
	}

	/**
	 * Restores a previously removed existing file instead of adding it as new. For example, with
	 * existing [A,B], removing A gives existing [B] and removed {A}; adding A then gives existing
	 * [B,A] and an empty removed set. The guard means the existing list is only written after
	 * setExistingChangeSetInfo has made it mutable.
	 */
	public boolean addSupportingFile(IDfId docId) throws DfException {
		String id = docId.toString();
		if (isExistingSupportingFilesModified()) {
			if (getRemovedExistingSupportingFiles().remove(id)) {
				return getExistingSupportingFiles().add(id);
			}
		}
		return getAddedSupportingFiles().add(id);
	}

	/**
	 * Looks in the added set first, then in the existing list, and records removals from the
	 * existing list. Returns false if the id is in neither. If the existing list holds duplicates,
	 * only the first occurrence is removed.
	 */
	public boolean removeSupportingFile(IDfId docId) throws DfException {
		boolean bRemoved;
		String obj = docId.toString();

		if (!(bRemoved = getAddedSupportingFiles().remove(obj))) {
			bRemoved = (getExistingSupportingFiles().remove(obj));
			if (bRemoved) {
				getRemovedExistingSupportingFiles().add(obj);
			}
		}
		return bRemoved;
	}

	/**
	 * Uses the same restore-or-add rule as addSupportingFile, applied to the change-set
	 * collections.
	 */
	public boolean addChangeSetFile(IDfId docId) throws DfException {
		String id = docId.toString();
		if (isExistingChangeSetFilesModified()) {
			if (getRemovedExistingChangeSetFiles().remove(id)) {
				return getExistingChangeSetFiles().add(id);
			}
		}
		return getAddedChangeSetFiles().add(id);
	}

	/**
	 * Uses the same order as removeSupportingFile: added set first, then the existing list, with
	 * the removal recorded.
	 */
	public boolean removeChangeSetFile(IDfId docId) throws DfException {
		boolean bRemoved;
		String sDocId = docId.toString();

		if (!(bRemoved = getAddedChangeSetFiles().remove(sDocId))) {
			bRemoved = getExistingChangeSetFiles().remove(sDocId);
			if (bRemoved) {
				getRemovedExistingChangeSetFiles().add(sDocId);
			}
		}
		return bRemoved;
	}

	/**
	 * Requires id, files and supportingFiles to be non-null, otherwise it throws
	 * NullPointerException. It copies both collections into new LinkedLists, so later edits never
	 * touch the caller's collections. It resets both removed sets but keeps the added sets.
	 */
	protected void setExistingChangeSetInfo(String id, String name,
			String desc, String priority, Date effectiveDate,
			boolean promoteLinks, Collection files, Collection supportingFiles) {
		if (id == null || files == null || supportingFiles == null)
			throw new NullPointerException();

		m_cSId = id;
		m_sCSetName = name;
		m_sCSetDesc = desc;
		m_sCSetPriority = priority;
		m_effectiveDate = effectiveDate;
		m_sCSetPromoteLinks = promoteLinks;

		m_cSetExistingFiles = new LinkedList(files);
		m_cSetRemovedExistingFiles = new HashSet();
		m_existingSupportingFiles = new LinkedList(supportingFiles);
		m_existingRemovedSupportingFiles = new HashSet();
	}

	public IDfId getChangeSetId() {
		return new DfId(m_cSId);
	}

	protected List getExistingChangeSetFiles() {
		return m_cSetExistingFiles;
	}

	protected Set getRemovedExistingChangeSetFiles() {
		return m_cSetRemovedExistingFiles;
	}

	protected Set getAddedChangeSetFiles() {
		return m_cSetNewFiles;
	}

	protected List getExistingSupportingFiles() {
		return m_existingSupportingFiles;
	}

	protected Set getRemovedExistingSupportingFiles() {
		return m_existingRemovedSupportingFiles;
	}

	protected Set getAddedSupportingFiles() {
		return m_supportingFiles;
	}

	protected boolean isExistingChangeSetFilesModified() {
		return m_cSetRemovedExistingFiles.size() != 0;
	}

	protected boolean isExistingSupportingFilesModified() {
		return m_existingRemovedSupportingFiles.size() != 0;
	}

	/**
	 * Returns existing ids in list order, then added ids in HashSet order, which has no defined
	 * sequence. The size argument is the combined count of the two.
	 */
	public IDfList getSupportingFiles() throws DfException {
		Set addedFiles = getAddedSupportingFiles();
		List existingFiles = getExistingSupportingFiles();
		DfList dflist = new DfList(
				1024,
				addedFiles.size()
						+ (existingFiles == null ? 0 : existingFiles.size()));
		String id;
		Iterator iterator;

		if (existingFiles != null) {
			iterator = existingFiles.iterator();
			while (iterator.hasNext()) {
				id = (String) iterator.next();
				dflist.append(new DfId(id));
			}
		}
		iterator = addedFiles.iterator();
		while (iterator.hasNext()) {
			id = (String) iterator.next();
			dflist.append(new DfId(id));
		}

		return dflist;
	}

	/**
	 * Uses the same ordering and sizing as getSupportingFiles, over the change-set collections.
	 */
	public IDfList getChangeSetFiles() throws DfException {
		Set addedFiles = getAddedChangeSetFiles();
		List existingFiles = getExistingChangeSetFiles();
		DfList dflist = new DfList(
				1024,
				addedFiles.size()
						+ (existingFiles == null ? 0 : existingFiles.size()));
		String id;
		Iterator iterator;

		if (existingFiles != null) {
			iterator = existingFiles.iterator();
			while (iterator.hasNext()) {
				id = (String) iterator.next();
				dflist.append(new DfId(id));
			}
		}
		iterator = addedFiles.iterator();
		while (iterator.hasNext()) {
			id = (String) iterator.next();
			dflist.append(new DfId(id));
		}

		return dflist;
	}

	public boolean getSkipWorkflowReadyCheckFlag() {
		return m_skipWorkflowReadyCheck;
	}

	public void setSkipWorkflowReadyCheckFlag(boolean skipWorkflowReadyCheck) {
		this.m_skipWorkflowReadyCheck = skipWorkflowReadyCheck;
	}
}
