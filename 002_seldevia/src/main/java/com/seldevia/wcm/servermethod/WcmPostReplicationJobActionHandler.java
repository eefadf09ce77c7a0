/*
 * Repairs translation relations under a destination folder after replication, and runs as a job or
 * through main. executeAction opens a session, reads the job's arguments into fields through
 * getJobDetailsFromId, and then calls addTranslationRelations. Only if that succeeds does it call
 * removeCategoryRelations, passing the repository ID as padded hex; findLocaleMismatch runs
 * afterwards when the log-mismatch argument is true. The methods share state through instance
 * fields (session, folder path, object type, save flag, fallback-list cache, counters), so
 * executeAction must set them before any other method runs. Each step returns 0 or 10, and
 * executeAction returns 10 if any step failed.
 */
package com.seldevia.wcm.servermethod;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfRelation;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmLocaleUtil;
import com.seldevia.wcm.WcmRelationUtil;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.IWcmContent;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * Post replication job:
 * - adds back missing translation relation objects (DM_TRANSLATION_OF)
 * - removes wcm_category replica relation objects that have a foreign child ID
 * - optionally logs translation relations whose locales do not match
 */
public class WcmPostReplicationJobActionHandler extends WcmServerMethod.ActionHandler {

	/**
	 * Set by executeAction and used by every method for NLS messages, error reports and typed
	 * object lookup.
	 */
	private IWcmAppContext		m_appContext = null;
    /**
     * Opened in executeAction and released in its finally block; every query in this class runs on
     * it, so the other methods only work while executeAction is running.
     */
    private IDfSession	        m_session = null;
    /**
     * Filled from slot 0 of the array built by getJobDetailsFromId and used only in trace and
     * error text.
     */
    private String				m_job_name = null;
    /**
     * Type queried for content; addTranslationRelations replaces null or empty with dm_document
     * before any query uses it.
     */
    private String              m_object_type = null;
    /**
     * Folder that bounds every content query; addTranslationRelations rejects it when empty.
     */
    private String              m_dest_folderpath = null;
    /**
     * True only when the -log_mismatch argument reads "true" in any letter case.
     */
    private boolean				m_bLogMismatch = false;
    /**
     * Cache from a locale code to its quoted, comma-separated DQL list of fallback locales, filled
     * lazily by getFallbackList and kept for the handler's lifetime.
     */
    private Hashtable           m_fallbackList = new Hashtable();
	/**
	 * Parsed from the job's trace level but only printed here.
	 */
	private int					m_trace_level = 0;
	/**
	 * Counts relations created by createTranslationRelation; it grows only while m_saveChange is
	 * true.
	 */
	private int					m_added_relation_cnt = 0;
	/**
	 * When false, createTranslationRelation logs each relation it would add and writes nothing.
	 */
	private boolean				m_saveChange = true;
	/**
	 * Incremented once per parent relation whose locale differs from its child's, together with
	 * glRelationUntouchedCounter, since mismatches are only logged.
	 */
	private int					glLocaleMismatchCounter = 0;
	private int					glRelationUntouchedCounter = 0;

    /**
     * Stand-alone entry point: wraps a new handler in a WcmServerMethod and hands it the
     * command-line arguments.
     */
    public static void main(String[] argv) {
        if (Trace.WCMPOSTREPLICATION)
            Trace.println(theClass, "Entering...WcmPostReplicationJobActionHandler Class Main()");

        WcmPostReplicationJobActionHandler actionHandler = new WcmPostReplicationJobActionHandler();
        WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);

        serverMethod.executeInStandAloneMode(argv);

        if (Trace.WCMPOSTREPLICATION)
            Trace.println(theClass, "Exiting...WcmPostReplicationJobActionHandler Class Main()");
		return;
    }

	/**
	 * Executes the post replication job
	 * 1. Adds back the missing translation records (dm_relation)
	 * 2. Removes wcm_category replica relation objects with a foreign child ID
	 * 3. Logs locale mismatches if -log_mismatch is true
	 *
	 * @param  parameters   The job parameters
	 * @param  output       The job output stream
	 *
	 * @return 0 for success, 10 for failure
	 */
    @Override
    public int executeAction(Map parameters, OutputStream output) {
        if (Trace.WCMPOSTREPLICATION)
            Trace.println(theClass, "Entering...executeAction() v1.2.2");

        boolean thereIsError = false;
		IDfSessionManager sessMgr = null;

		try {
		    // The session must exist before getJobDetailsFromId, because that method runs its
		    // query on m_session.
		    m_appContext = getWcmAppContext();
			sessMgr		 = m_appContext.getSessionManager();
			m_session    = sessMgr.getSession(getWcmAppContext().getDocbase());

			// The job ID arrives in the parameter map under the key "job_id".
			String jobid = (String) parameters.get(JOB_ID_PARAM);
			String[] retArray = getJobDetailsFromId(jobid);
			// Null means the argument query failed or a required argument was missing; the method
			// returns 10 without running any step, and the finally block still releases the
			// session.
			if(retArray == null)
				return(10);

            // Array order is fixed by getJobDetailsFromId: name, trace level, destination folder,
            // object type, log-mismatch flag.
            m_job_name = retArray[0];
			m_trace_level = Integer.parseInt(retArray[1]);
			m_dest_folderpath = retArray[2];
			m_object_type = retArray[3];
			// Only the text "true", in any case, enables mismatch logging; a value such as "yes"
			// leaves it off.
			m_bLogMismatch = retArray[4].toLowerCase().equals("true");

			// m_saveChange follows Trace.WCMPOSTREPLICATION_SAVE, so a false switch turns relation
			// creation into a dry run that only logs.
			if (Trace.WCMPOSTREPLICATION_SAVE) {
				m_saveChange = true;
				if (Trace.WCMPOSTREPLICATION)
					Trace.println("m_saveChange is set to true");
			} else if (Trace.WCMPOSTREPLICATION_SAVE == false) {
				m_saveChange = false;
				if (Trace.WCMPOSTREPLICATION)
					Trace.println("m_saveChange is set to false");
			} else
				if (Trace.WCMPOSTREPLICATION)
					Trace.println("WCMPOSTREPLICATION_SAVE is not set. default m_saveChange true");

			if (Trace.WCMPOSTREPLICATION) {
				Trace.println("argument[0]=Job Name " + m_job_name);
				Trace.println("argument[1]=trace level " + m_trace_level);
				Trace.println("argument[2]=Destination folder " + m_dest_folderpath);
				Trace.println("argument[3]=Object Type " + m_object_type);
				Trace.println("argument[4]=Log mismatch " + retArray[4]);
			}

			// 1 find all missing translations and add them back
			if (addTranslationRelations() != 0)
				thereIsError = true;
			else {
				if (Trace.WCMPOSTREPLICATION) {
					Trace.println("We have added back " + m_added_relation_cnt + " translation relation objects");
					Trace.println("addTranslationRelations completes successfully");
				}
                // Category cleanup runs only after the translation step succeeded, and it needs
                // the repository ID as six hex digits for its where clause.
                String docbaseId = getHexDocbaseId();

	            if (removeCategoryRelations(docbaseId) != 0)
    	            thereIsError = true;
			}

			// Mismatch logging runs whether or not the earlier steps failed.
			if(m_bLogMismatch)
			{
				if (findLocaleMismatch() != 0)
	                thereIsError = true;

			}

		} catch (DfException e) {
			// Covers failures from opening the session and from getHexDocbaseId; the step methods
			// catch their own errors and return 10 instead.
			if (Trace.WCMPOSTREPLICATION)
			    Trace.println("executeAction: Error= " + e);
	        WcmServerMethodUtil.queueErrorReport(getWcmAppContext(), getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"), e.getMessage());
			thereIsError = true;
		} finally {
            // Runs on every path, including the early return when the job details are null, so the
            // session is always handed back to the manager.
            if (m_session != null) {
                sessMgr.release(m_session);
                sessMgr.clearIdentities();
            }
        }

		// One failed step is enough to make the whole job return 10, even if the other steps
		// succeeded.
		if (thereIsError) {
		    Trace.println(theClass, "Exiting...executeAction() with error");
            return(10);
        }

        if (Trace.WCMPOSTREPLICATION)
			Trace.println(theClass, "Exiting...executeAction() successfully");

        return(0);
    }

    /**
     * 1. Finds all chronicles (base or versions) that should have a parent's
     *    translation relation object but are missing it
	 * 2. Creates it in dm_relation object
     *
     * @return  0 for success
     * @return  10 for failure
     */
	protected int addTranslationRelations() throws DfException {
		if (Trace.WCMPOSTREPLICATION) {
			Trace.println(theClass, "Entering...addTranslationRelations()");
		}

        boolean  thereIsError = false;
		String   errorMessage = null;

		try {
			// A missing destination folder is fatal: the exception skips the inner try and is
			// caught by the outer catch, which queues one report and leads to a return of 10.
			if (m_dest_folderpath == null || m_dest_folderpath.equals("")) {
				m_dest_folderpath = "";
				errorMessage = m_appContext.getWcmNlsString("MSG_DEST_FOLDER_INVALID", m_dest_folderpath, null, null);
				if (Trace.WCMPOSTREPLICATION) {
					Trace.println("addTranslationRelations: Error= Destination folder name is not specified");
					Trace.println("addTranslationRelations: Error= " + errorMessage);
				}
				throw new DfException(errorMessage);
			}

			// An empty type falls back to dm_document; a named type must exist in dm_type, and
			// isObjectTypeValid throws rather than returning false, so an unknown type also ends
			// in the outer catch.
			if (m_object_type == null || m_object_type.equals("")) {
				m_object_type = "dm_document";
				if (Trace.WCMPOSTREPLICATION)
					Trace.println("addTranslationRelations: Warning= No object type is specified. Use dm_document");
			} else if (isObjectTypeValid(m_object_type) == false)
				// return an error to the caller
				return (10);

			// find every object (base or version) that is missing its translation relation
            IDfQuery			query         = new DfQuery();
			// Three nested queries work together: the outer one finds chronicles under the folder
			// that lack a translation relation, the middle one lists each chronicle's versions,
			// and the inner one lists each version's parent relations. Their collections are kept
			// in variables so the finally block can close whichever one is still open.
			IDfCollection		colMissingRelation = null;
			String				objChronicleId = null;
            IDfId            	currentObjId  = null;
			IDfDocument		    currentObject = null;

			IDfQuery			query2        = new DfQuery();
			IDfCollection		colVersions = null;
			IDfQuery			query3        = new DfQuery();
			IDfCollection		colRelation = null;
			int					childRelationCnt = 0;
			String				objVerId = null;
			IDfList				liVersionMissingRelation = null;
			String				childId = null;
			boolean				fallbackOff = false;

			try {
				// The named DQL template takes the type and folder twice and must return an
				// i_chronicle_id column.
				String strQuery = WcmDQLUtil.getDQL("wcmPostReplication.missingRelation", new String[] {m_object_type, m_dest_folderpath, m_object_type, m_dest_folderpath});
				if (Trace.WCMPOSTREPLICATION) {
					Trace.println(theClass, "finding objects that are missing translation relation object");
					Trace.println(theClass, "strQuery=" + strQuery);
				}
				query.setDQL(strQuery);
				colMissingRelation = query.execute(m_session, IDfQuery.DF_READ_QUERY);
				int missingCount = 0;

				while (colMissingRelation.next()) {
					missingCount++;
					objChronicleId = colMissingRelation.getString("i_chronicle_id");
					// The current version's language code is read once and applied to every
					// version whose relations are recreated for this chronicle.
					currentObjId = WcmUtil.getCurrentObjectId(m_appContext, new DfId(objChronicleId));
					currentObject = (IDfDocument) m_session.getObject(currentObjId);
					String languageCode = currentObject.getString ("language_code");
					if (Trace.WCMPOSTREPLICATION)
						Trace.println(theClass, "object #" + missingCount + ": ID= " + currentObjId + " chronicle ID= " + objChronicleId + " locale=" + languageCode);

					String strQuery2 = WcmDQLUtil.getDQL("wcmPostReplication.objVersions", new String[] {m_object_type, objChronicleId});
					if (Trace.WCMPOSTREPLICATION) {
						Trace.println("Find every object in the version tree");
						Trace.println("strQuery2=" + strQuery2);
					}
					query2.setDQL(strQuery2);
					colVersions = query2.execute(m_session, IDfQuery.DF_READ_QUERY);

					// Reset for each chronicle so that the version list and the fallback-off flag
					// from the previous chronicle do not leak into this one.
					objVerId = null;
					liVersionMissingRelation = new DfList();
					childId = null;
					fallbackOff = false; 
					// Collects versions in query order until one version already has a relation.
					// For example, with versions A, B and C, where only C has a relation, the list
					// becomes [A, B] and the walk stops at C. A version whose only relations point
					// to itself also stops the walk, after it sets fallbackOff.
					while (colVersions.next()) {
						objVerId = colVersions.getString("r_object_id");

						if (Trace.WCMPOSTREPLICATION)
							Trace.println("version ID=" + objVerId);
						String strQuery3 = WcmDQLUtil.getDQL("wcmPostReplication.transObj.parent", new String[] {objVerId});
						if (Trace.WCMPOSTREPLICATION) {
							Trace.println("Checking if we have a relation object for this parent-child relationship");
							Trace.println(strQuery3);
						}
						query3.setDQL(strQuery3);
						colRelation = query3.execute(m_session, IDfQuery.DF_READ_QUERY);

						childRelationCnt = 0;

						// A relation whose child is the version itself sets fallbackOff and the
						// scan continues; the first relation with any other child ends the scan.
						while (colRelation.next()) {
							childRelationCnt++;
							childId = colRelation.getString("child_id");
							if (objVerId.equals(childId)) {
								// a relation pointing to the object itself is a fallback off entry,
								// which has to be handled first
								fallbackOff = true;
								Trace.println("WARNING: wrong child ID! this is fallback off relation. Untested!!!");
							} else {
								if (Trace.WCMPOSTREPLICATION) {
									if(childId != null)
										Trace.println("Object " + objVerId + " has child ID " + childId + ". Stop");
									else
										Trace.println("Object " + objVerId + " does not have child ID. Stop");
								}
								break;
							}
						}
						// Zero rows means this version is not the parent of any translation
						// relation, so it needs its relations rebuilt.
						if (childRelationCnt == 0) {
							if (Trace.WCMPOSTREPLICATION)
								Trace.println("Object " + objVerId + " is missing a translation relation. Append to liVersionMissingRelation");
							liVersionMissingRelation.appendString(objVerId);
						} else {
							// Closed here because the break skips the close that follows.
							colRelation.close();
							colRelation = null;
							break;
						}

						colRelation.close();
						colRelation = null;
					}

					colVersions.close();
					colVersions = null;

					// An empty list means the first version already had a relation; objVerId then
					// holds the version that stopped the walk.
					if (liVersionMissingRelation.getCount() == 0)
						Trace.println("WARNING: There is nothing in liVersionMissingRelation for " + objVerId);
					else
						createMissingRelations(liVersionMissingRelation, languageCode, fallbackOff);
				}
				Trace.println(theClass, "End of processing query missingRelation");

				colMissingRelation.close();
				colMissingRelation = null;
			} catch (DfException d) {
				// A failure inside the loops is reported here and then rethrown, and the outer
				// catch queues a second report for it.
				WcmServerMethodUtil.queueErrorReport(m_appContext, m_appContext.getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"), d.getMessage());
				throw new DfException(d.toString());
			} finally {
				// Closes any collection left open when an exception interrupted the loops.
				if (colMissingRelation != null)
					colMissingRelation.close();
				if (colVersions != null)
					colVersions.close();
				if (colRelation != null)
					colRelation.close();
			}
		} catch (DfException d) {
			if (Trace.WCMPOSTREPLICATION)
				Trace.println(theClass, "addTranslationRelations: Error= Job Instance " + m_job_name + " Failed: " + d);

			WcmServerMethodUtil.queueErrorReport(m_appContext, m_appContext.getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"), d.getMessage());
			thereIsError = true;
		}

		if (thereIsError) {
		    Trace.println(theClass, "Exiting...addTranslationRelations() with error");
            return(10);
        }

        if (Trace.WCMPOSTREPLICATION)
			Trace.println(theClass, "Exiting...addTranslationRelations() successfully");

        return(0);
    }

	/**
	 * Rebuilds relations for each collected version in list order. When the walk saw a
	 * self-pointing relation, doFallbackOff runs once, on the first ID, before that version's
	 * relations are created.
	 */
	private void createMissingRelations (IDfList objects, String languageCode, boolean fallbackOff) throws DfException {
		if (Trace.WCMPOSTREPLICATION)
			Trace.println(theClass, "Entering...createMissingRelations()");

		String	objId = null;

		for (int i = 0; i < objects.getCount(); i++) {
			objId = objects.getString(i);
			if ((fallbackOff == true) && (i == 0))
				doFallbackOff(objId);
			createTranslationRelation(objId, languageCode);
		}

		if (Trace.WCMPOSTREPLICATION)
			Trace.println(theClass, "Exiting...createMissingRelations()");
	}

	/**
	 * Sets the fallback flag of the given object depending on whether a
	 * DM_TRANSLATION_OF relation object pointing to itself exists.
	 */
	private void doFallbackOff(String objId) throws DfException {
		// Counts relations whose parent and child are both objId and sets the content's fallback
		// flag to whether that count is nonzero. Errors are logged and swallowed, so a failure
		// here does not stop createMissingRelations from going on.
		if (Trace.WCMPOSTREPLICATION)
			Trace.println(theClass, "Entering...doFallbackOff()");

		IDfCollection coll = null;

		try {
			IDfQuery query = new DfQuery();
			int cnt;
			String queryString;

			if (Trace.WCMPOSTREPLICATION)
				Trace.println("creating fallback off relations");

			queryString = "SELECT count(*) as cnt from dm_relation where parent_id='" + objId + "'";
			queryString += " and child_id='" + objId + "'";
			queryString += " and relation_name='" + TRANSLATION_RELATION + "'";
			if (Trace.WCMPOSTREPLICATION) {
				Trace.println("queryString=" + queryString);
			}
			query.setDQL(queryString);

			coll = query.execute(m_session, IDfQuery.DF_READ_QUERY);
			// count(*) gives a single row, so one next() is enough to read it.
			if (coll.next()) {
				cnt = coll.getInt("cnt");
				IWcmContent doc = (IWcmContent) m_appContext.getObject(new DfId(objId), IWcmContent.class.getName(), m_session);
				if (Trace.WCMPOSTREPLICATION)
					Trace.println("cnt=" + cnt + " doc name=" + doc.getObjectName());
				WcmRelationUtil.setFallbackFlag(doc, (cnt != 0));
			}
			coll.close();
			coll = null;
		} catch (DfException e) {
			try {
				if (coll != null)
					coll.close();
			} catch(DfException e1) {
				e1.printStackTrace();
			}
			if (Trace.WCMPOSTREPLICATION)
				Trace.println(theClass, "doFallbackOff Exception " + e.getMessage());
		}

		if (Trace.WCMPOSTREPLICATION)
			Trace.println(theClass, "Exiting...doFallbackOff()");
	}

	/**
	 * Finds the objects that should fall back to this version's locale and adds a translation
	 * relation from the version to the CURRENT version of each one. Exceptions close the
	 * collection and are rethrown to the caller.
	 */
	private void createTranslationRelation(String objId, String languageCode) throws DfException {
		if (Trace.WCMPOSTREPLICATION)
			Trace.println(theClass, "Entering...createTranslationRelation()");

		IDfCollection	colChildren = null;

		try {
			// Quoted list of locales that fall back to languageCode, for example 'de_DE','de_CH',
			// taken from the cache when present.
			String stFallbackList = getFallbackList(languageCode);

			IDfId	objDfId	= new DfId(objId);
			IDfDocument curObj	= (IDfDocument)m_session.getObject(objDfId);
			// Candidates are looked up in the version's first folder (index 0) under the same
			// object name, with a language in the fallback list.
			String	folderId = curObj.getRepeatingString("i_folder_id", 0);

			// Find all children that should fall back to the locale
			// if this locale does not have one.
			String stQuery = WcmDQLUtil.getDQL("wcmPostReplication.translations", new String[] {m_object_type, folderId, curObj.getObjectName(), stFallbackList});

			if (Trace.WCMPOSTREPLICATION) {
				Trace.println("finding all children who fall back to this locale");
				Trace.println("stQuery=" + stQuery);
			}

			IDfQuery query = new DfQuery();
			query.setDQL(stQuery);
			colChildren = query.execute(m_session, IDfQuery.DF_READ_QUERY);

			// add missing translation relationship
			String		childChronicleId = null;
			// create missing dm_relation objects for this version
			if (Trace.WCMPOSTREPLICATION)
				Trace.println("creating all missing relation objects for version " + objId);
			String description = null;
			IDfRelation relObj = null;
			String childLocale = null;

			while (colChildren.next()) {
				// Each candidate contributes its chronicle ID and locale; the description reads
				// like "de_AT to de_DE" and is stored on the new relation.
				childChronicleId = colChildren.getString ("i_chronicle_id");
				childLocale = colChildren.getString("language_code");
				description = languageCode + " to " + childLocale;
				if (Trace.WCMPOSTREPLICATION) {
					Trace.println("child chronicle ID=" + childChronicleId + " description=" + description);
				}
				// In dry-run mode nothing is written and m_added_relation_cnt stays unchanged.
				if (m_saveChange == false) {
					Trace.println("Skip relObj.save() for easy debugging");
				} else {
					// The relation targets the child chronicle at its CURRENT version label, with
					// this version as parent.
					relObj = curObj.addChildRelative(TRANSLATION_RELATION, new DfId(childChronicleId), "CURRENT", true, description);
					m_added_relation_cnt++;
					if (Trace.WCMPOSTREPLICATION)
  					  Trace.println("Relation object " + relObj.getObjectId() + " is created");
				}
			}
			colChildren.close();
			colChildren = null;
		} catch (DfException e) {
			if (colChildren != null)
				colChildren.close();
			if (Trace.WCMPOSTREPLICATION)
				Trace.println(theClass, "createTranslationRelation Exception " + e.getMessage());
			throw e;
		}

		if (Trace.WCMPOSTREPLICATION)
			Trace.println(theClass, "Exiting...createTranslationRelation()");
    }

   /*
    * Check if the given type is valid
    */
    private boolean isObjectTypeValid(String typeName) throws DfException {
		// Returns true or throws; no path returns false. A lookup failure and an unknown type both
		// queue an error report and surface as a DfException.
		if (Trace.WCMPOSTREPLICATION)
			Trace.println(theClass, "Entering...isObjectTypeValid()");

        boolean validType  = false;
        IDfPersistentObject typeObj		   = null;
		String				errorMessage   = null;

		try {
			// For example, the type dm_document gives the qualification "dm_type where
			// name='dm_document'".
			String predicate = "dm_type where name=" + '\'' + typeName + '\'';
			if (Trace.WCMPOSTREPLICATION)
				Trace.println(theClass, predicate);

			typeObj = m_session.getObjectByQualification(predicate);
			// A null result means no dm_type has that name; the thrown message is caught just
			// below, reported, and rethrown.
			if(typeObj == null) {
				errorMessage = m_appContext.getWcmNlsString("MSG_TYPE_NAME_INVALID", typeName, null, null);
				throw new DfException(errorMessage);
			}
		} catch (DfException d) {
			WcmServerMethodUtil.queueErrorReport(m_appContext, m_appContext.getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"), d.getMessage());
			throw new DfException(d.toString());
		}

		validType   = true;

		if (Trace.WCMPOSTREPLICATION)
			Trace.println(theClass, "Exiting...isObjectTypeValid()");

        return (validType);
    }

   /*
    * Find job details from the jobid
    *               get job arguments
    *               containing
    *               -dest_folder destination_folder
    *               -object_type object_type
    *               -log_mismatch true|false
    * @param  jobid       Job Id of the job
    * @return String[] containing
    *                  -job_name
    *                  -trace-level
    *                  -dest_folder
    *                  -object_type
    *                  -log_mismatch
    *
    * @returns null if there is an error
    */
    private String[] getJobDetailsFromId(String jobId) {

		// Reads the job's name, trace level and first three method arguments, and pulls the three
		// flagged values out of those slots. It returns null on any failure.
		IDfCollection argumentList = null;
		IDfQuery query = new DfQuery();
		String dest_folder=null, object_type=null, log_mismatch=null;
		String object_name = null, trace_level = null;

        try {
            Trace.println(theClass, "getJobDetailsFromId()");

            // retrieve the job arguments from jobid
			String strQuery = WcmDQLUtil.getDQL("job.arguments", new String[] {jobId});

			query.setDQL (strQuery);
			argumentList = query.execute(m_session, IDfQuery.DF_READ_QUERY);

			// Only slots 0 to 2 of method_arguments are examined, so each flag must sit in one of
			// the first three arguments.
			String[] param = {"", "", ""};

            // If the query returns several rows, later rows overwrite earlier values; if it
            // returns none, the array comes back with every entry null.
            while(argumentList.next()) {
                object_name =  argumentList.getString("object_name");
                trace_level = argumentList.getString("method_trace_level");
				try {
					param[0] = argumentList.getRepeatingString("method_arguments", 0);
					param[1] = argumentList.getRepeatingString("method_arguments", 1);
					param[2] = argumentList.getRepeatingString("method_arguments", 2);

					// The prefix is found anywhere in a slot, but the value is cut at the prefix
					// length from the start. For example, "-dest_folder /Site/de" drops 12
					// characters and trims to "/Site/de". The first slot containing the prefix
					// wins.
					if (param[0].indexOf(DEST_FOLDER_PARAM) != -1)
						dest_folder = param[0].substring(DEST_FOLDER_PARAM.length(), param[0].length()).trim();
					else if (param[1].indexOf(DEST_FOLDER_PARAM) != -1)
						dest_folder = param[1].substring(DEST_FOLDER_PARAM.length(), param[1].length()).trim();
					else if (param[2].indexOf(DEST_FOLDER_PARAM) != -1)
						dest_folder = param[2].substring(DEST_FOLDER_PARAM.length(), param[2].length()).trim();

					if (param[0].indexOf(OBJECT_TYPE_PARAM) != -1)
						object_type = param[0].substring(OBJECT_TYPE_PARAM.length(), param[0].length()).trim();
					else if (param[1].indexOf(OBJECT_TYPE_PARAM) != -1)
						object_type = param[1].substring(OBJECT_TYPE_PARAM.length(), param[1].length()).trim();
					else if (param[2].indexOf(OBJECT_TYPE_PARAM) != -1)
						object_type = param[2].substring(OBJECT_TYPE_PARAM.length(), param[2].length()).trim();

					if (param[0].indexOf(LOG_MISMATCH_PARAM) != -1)
						log_mismatch = param[0].substring(LOG_MISMATCH_PARAM.length(), param[0].length()).trim();
					else if (param[1].indexOf(LOG_MISMATCH_PARAM) != -1)
						log_mismatch = param[1].substring(LOG_MISMATCH_PARAM.length(), param[1].length()).trim();
					else if (param[2].indexOf(LOG_MISMATCH_PARAM) != -1)
						log_mismatch = param[2].substring(LOG_MISMATCH_PARAM.length(), param[2].length()).trim();

					// All three flags are required; this exception is caught just below and turned
					// into a null return.
					if((dest_folder == null) || (object_type == null) || (log_mismatch == null)) {
						String errorMessage = m_appContext.getWcmNlsString("MSG_ERR_SERVER_METHOD_MISSING_PARAM", null, null, null);
						if (Trace.WCMPOSTREPLICATION) {
							Trace.println(theClass, "getJobDetailsFromId: Error= " + errorMessage);
						}
						throw new DfException(errorMessage);
 					}
        		}
        		catch(Exception e) {
					String errorMessage = m_appContext.getWcmNlsString("MSG_ERR_SERVER_METHOD_MISSING_PARAM", null, null, null);
					if (Trace.WCMPOSTREPLICATION) {
						Trace.println(theClass, "getJobDetailsFromId: exception= " + errorMessage);
        			}
					// the caller treats null as a failure
					return(null);
            	}
            }
         } catch (DfException d) {
            if (Trace.WCMPOSTREPLICATION) {
                Trace.println(theClass, "getJobDetailsFromId: Error= " + d);
            }
			return(null);
        } finally {
            // Close errors are ignored, so they cannot replace the result being returned.
            if (argumentList != null) {
                try {
                    argumentList.close();
                    argumentList = null;
                } catch (DfException d) {
				}
            }
        }
        // Slot order here is the order executeAction reads.
        String[] retArray = {object_name, trace_level, dest_folder, object_type, log_mismatch};
        return retArray;
    }

    /**
     * Returns a DQL list of fallback locale (i.e., 'de_DE','de_CH', .. etc)
     * when given left locale (i.e. de_AT or en_US)
     * @param  locale  ISO code
     */
    public String getFallbackList(String locale) throws DfException {
        if (Trace.WCMPOSTREPLICATION) {
			Trace.println(theClass, "Entering...getFallbackList()");
		}

        // The cache check tests for null, so an empty list is cached and reused like any other.
        String fallbackList = (String)m_fallbackList.get(locale);

        // do we have this fallback list cached already?
        if (fallbackList != null) {
			if (Trace.WCMPOSTREPLICATION) {
				Trace.println(fallbackList  + " fall back to " + locale);
				Trace.println(theClass, "Exiting...getFallbackList() - cached");
			}
			return (fallbackList);
		} else {
            String leftLocale = null;
            String stLocaleList = "";
            // Locales related on the left of the given locale, meaning those that fall back to it,
            // come from WcmLocaleUtil.
            IDfList leftFallbackList = WcmLocaleUtil.getLeftRelatedList(m_appContext, locale);

            if (Trace.WCMPOSTREPLICATION) {
				Trace.println("building locale list");
			}
            for (int i=0; i<leftFallbackList.getCount(); ++i) {
                leftLocale = leftFallbackList.getString(i);
                // For example, de_DE then de_CH builds "'de_DE','de_CH',"; the trailing comma is
                // removed below, giving "'de_DE','de_CH'".
                stLocaleList += '\''+leftLocale+"',";
                if (Trace.WCMPOSTREPLICATION) {
					Trace.println(stLocaleList);
				}
            }
            // remove the last comma ','
            if(stLocaleList.length() > 0) {
                stLocaleList = stLocaleList.substring(0, stLocaleList.length()-1);
            }

            if (Trace.WCMPOSTREPLICATION) {
				Trace.println(stLocaleList  + " fall back to " + locale);
			}

            // cache the return set
            m_fallbackList.put(locale, stLocaleList);

            if (Trace.WCMPOSTREPLICATION) {
				Trace.println(theClass, "Exiting...getFallbackList()");
			}
            return stLocaleList;
        }
    }

    /** This method remove any wcm_category replica relation objects
     *  whose child ID is not the original child id.
     * @return  0 for success
     * @return  10 for failure
     */
	protected int removeCategoryRelations(String docbaseId) {
        // Counts the category relations matched by a shared where clause, then deletes them with a
        // second statement that uses the same clause. Errors are reported and turned into a return
        // of 10.
        boolean  thereIsError = false;
		IDfCollection coll = null;

		if (Trace.WCMPOSTREPLICATION) {
			Trace.println(theClass, "Entering...removeCategoryRelations()");
		}

		try {
			// find wcm_category replica relation objects that have a foreign child ID
			IDfQuery			theQuery = new DfQuery();
			// The where clause is built once and appended to both the select and the delete, so
			// the delete targets the same criteria that were counted.
			String 				whereString = WcmDQLUtil.getDQL("wcmPostReplication.deleteCategory.where", new String[] {docbaseId});
			String				queryString = WcmDQLUtil.getDQL("wcmPostReplication.deleteCategory.select", new String[] {}) +
									   " " + whereString;

			if (Trace.WCMPOSTREPLICATION) {
				Trace.println("find wcm_category replica relation objects that have foreign child ID");
				Trace.println(queryString);
			}
			theQuery.setDQL(queryString);
			coll = theQuery.execute(m_session, IDfQuery.DF_QUERY);

			int count = 0;
			// The count is only used for logging and to decide whether a delete is needed at all.
			while(coll.next()) {
				count++;
				if (Trace.WCMPOSTREPLICATION) {
					Trace.println("relation ID #" + count + "=" + coll.getString("r_object_id") +
							  " parent ID=" + coll.getString("parent_id") +
							  " child ID=" + coll.getString("child_id"));
				}
			}
			coll.close();
			coll = null;
			// The delete is issued only when at least one matching relation was found.
			if (count > 0) {
				m_saveChange = false;
				if (false) {
					if (Trace.WCMPOSTREPLICATION) {
						Trace.println("skip delete for easy debugging");
					}
				} else {
					queryString = WcmDQLUtil.getDQL("wcmPostReplication.deleteCategory.delete", new String[] {}) +
								  " " + whereString;
					if (Trace.WCMPOSTREPLICATION) {
						Trace.println("delete " + count + " wcm_category replica relation objects that have foreign child ID");
						Trace.println(queryString);
					}
					theQuery.setDQL(queryString);
					coll = theQuery.execute(m_session, IDfQuery.DF_QUERY);
					if (coll.next()) {
					}
					coll.close();
					coll = null;
				}
        	} else {
				if (Trace.WCMPOSTREPLICATION) {
					Trace.println("There is no wcm_category replica relation objects that have foreign child ID");
				}
			}
		} catch (DfException d) {
			if (Trace.WCMPOSTREPLICATION) {
                Trace.println(theClass, "removeCategoryRelations: exception: " + d);
            }
			WcmServerMethodUtil.queueErrorReport(m_appContext, m_appContext.getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"), d.getMessage());
            thereIsError = true;
		}
		if (thereIsError) {
		    Trace.println(theClass, "Exiting...removeCategoryRelations() with error");
            return(10);
        }
        if (Trace.WCMPOSTREPLICATION) {
			Trace.println(theClass, "Exiting...removeCategoryRelations() successfully");
		}
        return(0);
    }

	/** This method returns docbase ID in 6-digit hex string. e.g. 00002d
	 * @return  docbase ID string
	 * @return  null for error
	 */
    public String getHexDocbaseId() throws DfException {
	    if (Trace.WCMPOSTREPLICATION)
                Trace.println(theClass, "Exiting...getHexDocbaseId()");

		// Converts the decimal repository ID to hex and left-pads it to six digits. For example,
		// "45" becomes "2d" and then "00002d". A hex form longer than six digits returns null.
		String docbaseId = m_session.getDocbaseId();
		// Integer.parseInt throws NumberFormatException if the ID is not a decimal number.
		String hexDocbaseId = Integer.toHexString(Integer.parseInt(docbaseId));
	    if (Trace.WCMPOSTREPLICATION)
			Trace.println("Dobase ID: " + docbaseId + ", in hex: "  + hexDocbaseId);

		switch (hexDocbaseId.length()) {
		case 1:
			hexDocbaseId = "00000" + hexDocbaseId;
			break;
		case 2:
			hexDocbaseId = "0000" + hexDocbaseId;
			break;
		case 3:
			hexDocbaseId = "000" + hexDocbaseId;
			break;
		case 4:
			hexDocbaseId = "00" + hexDocbaseId;
			break;
		case 5:
			hexDocbaseId = "0" + hexDocbaseId;
			break;
		case 6:
			break;
		default:
			Trace.println("Error: Invalid dobase ID: " + docbaseId + ", in hex: "  + hexDocbaseId);
			return(null);
		}

		if (Trace.WCMPOSTREPLICATION)
                Trace.println(theClass, "Exiting...getHexDocbaseId()");

		return(hexDocbaseId);
    }

	/**
	 * Selects the content under the destination folder, filtered by locale, and passes each object
	 * to logLocaleMismatch. Only query failures here make it return 10, since logLocaleMismatch
	 * catches its own errors.
	 */
	public int findLocaleMismatch () {
		if (Trace.WCMPOSTREPLICATION)
			Trace.println(theClass, "Entering...findLocaleMismatch() " + new DfTime().toString());

        boolean  thereIsError = false;

		IDfCollection oCollection                     = null;
		String dqlQuery = null;
		String sChildObjectId = "";  // Declare a variable to hold the child object id
		String sChildLanguageCode = "";
		String sChildObjectName = "";    // Declare a variable to hold the chilld object name

		String sChildChronicleId = "";  // Declare a variable to hold the child chronicle id

	  try
    {
      // Setting up that initial query to select all the locales
      IDfList oListOfLanguages = new DfList();
      IDfQuery oQuery = new DfQuery();
		// Only the number of locales found and the first entry of the list are used below.
		dqlQuery = "SELECT r_object_id,object_name from wcm_locale where folder ('/WebPublisher Configuration/Locales')";

      oQuery.setDQL(dqlQuery);
      oCollection = oQuery.execute(m_session, IDfQuery.DF_READ_QUERY);

      while(oCollection.next())
      {
				oListOfLanguages.append(oCollection.getString("r_object_id"));
			}
			oCollection.close();

			String defaultLocale = WcmLocaleUtil.getDefaultLocaleCode(m_appContext);
	    // Covers every object of the configured type anywhere below the destination folder.
	    dqlQuery = "select r_object_id, object_name , i_chronicle_id, language_code from " +
			           m_object_type + " where folder('" + m_dest_folderpath + "',descend) ";

			// With several locales and a non-empty default, default-locale objects are skipped.
			// With exactly one locale, the filter uses the first list entry. With no locales, or
			// several locales and an empty default, no language filter is added.
			if(oListOfLanguages.getCount() > 1 && defaultLocale.length() > 0) {
				dqlQuery += " and language_code <> '" + defaultLocale + "'";
			} else if (oListOfLanguages.getCount() == 1) {
				dqlQuery += " and language_code = '" + oListOfLanguages.getString(0) + "'";
			}

			if (Trace.WCMPOSTREPLICATION) {
				Trace.println("The query string being used to output all contents according to the parameters passed in is:\n");
				Trace.println(dqlQuery);
			}

      oQuery.setDQL(dqlQuery);
      oCollection = oQuery.execute(m_session, 3);

      long lAllCounter = 0;

     	while (oCollection.next()) {
      	// Retrieve the child id
      	sChildObjectId = oCollection.getString("r_object_id");
      	// Retrieve the child name
      	sChildObjectName = oCollection.getString("object_name");
      	sChildChronicleId = oCollection.getString("i_chronicle_id");
				  	// Retrieve the child language code

      	sChildLanguageCode = oCollection.getString("language_code");

				// Add one to the counter of all visited objects
					lAllCounter++;
      	// Print the current object being evaluated

      	if (Trace.WCMPOSTREPLICATION) {
      		Trace.println("\n\n&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
					Trace.println("\n This is the current object number - " + lAllCounter + ":");
					Trace.println("\n     sChildObjectId: " + sChildObjectId);
					Trace.println("\n     sChildObjectName: " + sChildObjectName);
					Trace.println("\n     sChildChronicleId: " + sChildChronicleId);
					Trace.println("\n     sChildLanguageCode: " + sChildLanguageCode);
					Trace.println("\n----------------------------------------------");
      	}
      	// Log the relations of this child whose parent locale does not match
      	// ----------------------------------------
				if (Trace.WCMPOSTREPLICATION) {
					Trace.println("************ FIX LOCALE MISMATCH *************");
					Trace.println("----------------------------------------------");
				}

      	// Each selected object is checked as a child against the parents of its translation
      	// relations.
      	logLocaleMismatch(m_session, sChildObjectId, sChildObjectName, sChildChronicleId, sChildLanguageCode, defaultLocale);
				// ----------------------------------------
      	if (Trace.WCMPOSTREPLICATION) {
      		Trace.println("\n\n&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&\n");
				}

 		}
    oCollection.close();
		oCollection = null;

		if (Trace.WCMPOSTREPLICATION) {
	  	Trace.println("Number of Relations with mismatched locales: " + glLocaleMismatchCounter);
	  	Trace.println("Number of Relations untouched: " + glRelationUntouchedCounter);
		}
  } catch (DfException e) {
			try {
				if (oCollection != null) {
					oCollection.close();
					oCollection = null;
				}
			} catch (DfException ee) {
			}
			if (Trace.WCMPOSTREPLICATION) {
				Trace.println(theClass, "doSiteFix: exception: " + e);
			}
			WcmServerMethodUtil.queueErrorReport(m_appContext, m_appContext.getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"), e.getMessage());
    	thereIsError = true;
		}
		if (thereIsError) {
			Trace.println(theClass, "Exiting...findLocaleMismatch() with error" + new DfTime().toString());
			return(10);
		}
    if (Trace.WCMPOSTREPLICATION)
      Trace.println(theClass, "Exiting...findLocaleMismatch() successfully" + new DfTime().toString());

    return(0);
	} // End public int findLocaleMismatch()

	/**
	 * For one child, walks the translation relations whose child_id is the child's chronicle ID
	 * and loads each parent whose language is outside the default locale's fallback list. Parents
	 * with a different language code are logged and counted; nothing is modified.
	 */
	public void logLocaleMismatch (IDfSession opSession, String spChildObjectID, String spChildObjectName, String spChildChronicleId, String spChildLanguageCode, String defaultLocale) throws DfException {
		if (Trace.WCMPOSTREPLICATION) {
    		Trace.println(theClass, "Entering...logLocaleMismatch() ");
  		Trace.println("spChildObjectID=" + spChildObjectID);
  		Trace.println("spChildObjectName=" + spChildObjectName);
  		Trace.println("spChildChronicleId=" + spChildChronicleId);
  		Trace.println("spChildLanguageCode=" + spChildLanguageCode);
  		Trace.println("defaultLocale=" + defaultLocale);
		}
		//Initialize/declare variable
		StringBuffer sbDqlQueryDelete = new StringBuffer();
    IDfCollection oCollectionOfRelations     = null;
    IDfCollection oCollectionOfParents       = null;
    IDfQuery      oQuery                     = new DfQuery();
    String  sRelationObjectId                = "";
    String  sRelationParentId                = "";
    String  sParentObjectId                  = "";
    String  sParentObjectName                = "";
    String  sParentLanguageCode              = "";
    String  sParentChronicleId               = "";
    try
    {
      //-- Retrieve all the dm_relation objects for the child
      String dqlQuery = "select r_object_id, parent_id from dm_relation where relation_name =" +
      " '" + TRANSLATION_RELATION + "'"            + " and " +
      "child_id" + " = '" + spChildChronicleId + "'";

      oQuery = new DfQuery();
      oQuery.setDQL(dqlQuery);
      oCollectionOfRelations = oQuery.execute(opSession, IDfQuery.DF_QUERY);
      while (oCollectionOfRelations.next())
      {
      	//-- Retrieve the relation Id
        sRelationObjectId = oCollectionOfRelations.getString("r_object_id");
        //-- Retrieve the relation parent Id
        sRelationParentId = oCollectionOfRelations.getString("parent_id");
        //-- evaluate the parent object based on the parent id
        dqlQuery = "select r_object_id, object_name, " +
        "language_code, i_chronicle_id from " +
        m_object_type + " where " +
        "r_object_id = '"             +
        sRelationParentId                                 + "' " +
        "AND language_code NOT IN (" + getFallbackList(defaultLocale) + ")";
        oQuery = new DfQuery();
        oQuery.setDQL(dqlQuery);
        try
        {
        	oCollectionOfParents = oQuery.execute(opSession, IDfQuery.DF_QUERY);
        	while (oCollectionOfParents.next())
        	{
            //-- Retrieve the parent id
            sParentObjectId = oCollectionOfParents.getString("r_object_id");
            //-- Retrieve the parent name
            sParentObjectName = oCollectionOfParents.getString("object_name");
            // Retrieve the parent language code
            sParentLanguageCode = oCollectionOfParents.getString("language_code");
            //-- Retrieve the parent chronicle id
            sParentChronicleId  = oCollectionOfParents.getString("i_chronicle_id");
            //-- Validate the parent lang code against the child lang code
            if (!sParentLanguageCode.equalsIgnoreCase(spChildLanguageCode))
            {
            	// Construct the delete query string for logging
							sbDqlQueryDelete = new StringBuffer();
							// The delete statement is built only as text for the log; it is never
							// executed.
							sbDqlQueryDelete.append("delete dm_relation object ")
										.append("where r_object_id = '")
										.append(sRelationObjectId)
										.append("'");

          Trace.println("\n**** LOCALE MISMATCH QUERY ****");
          Trace.println("\nThe query string being used to get all the relations to determine if it is mismatched:");
          Trace.println("\n" + dqlQuery);
          Trace.println("\n----------------------------------------------");
          Trace.println("\nThis is the query to delete the relations:");
	  		  Trace.println("\n" + sbDqlQueryDelete.toString());
          Trace.println("\n----------------------------------------------");
          Trace.println("\nLogging Translations that have weird relations...\n");
          Trace.println("\n     Relation ID: " + sRelationObjectId);
          Trace.println("\n     Parent ObjectID: " + sParentObjectId);
          Trace.println("\n     Parent Chronicle ID: " + sParentChronicleId);
          Trace.println("\n     Parent Object Name: " + sParentObjectName);
          Trace.println("\n     Language Code of Parent Object: " + sParentLanguageCode);
          Trace.println("\n     Language Code of Chile Object: " + spChildLanguageCode);
          Trace.println("\n***********");

          // Both counters move together because a mismatch is only reported and the relation is
          // left as it is.
          glLocaleMismatchCounter++;
          glRelationUntouchedCounter++;
        } // End if (!sParentLanguageCode.equalsIgnoreCase(spChildLanguageCode))
      }
      oCollectionOfParents.close();
	} catch (Exception ie) {
  	Trace.println("Errort@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
  	Trace.println("ERROR: There was an error within " +
      	  	"the fixFallBackForLocale method: " + ie.toString());
  	Trace.println("END ERROR @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
	}
	finally
	{
		// close collection of parents
  	if(oCollectionOfParents != null && oCollectionOfParents.getState() != 2)
				oCollectionOfParents.close();
	}
      }
} // End try
 	catch (Exception e) {
  	Trace.println("\n\t@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n\n" +
  	"\tERROR: There was an error within the logLocaleMismatch method:\n\n" + e.toString() +
  	"\n\n\tEND ERROR\n" + "\t@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n\n");
  	return;
 	}
  finally {
 		// close collection of relations
		if(oCollectionOfRelations != null && oCollectionOfRelations.getState() != 2)
				oCollectionOfRelations.close();
 		if (Trace.WCMPOSTREPLICATION)
			Trace.println(theClass, "Exiting...logLocaleMismatch()");
		}
	}

	/**
	 * Class passed to Trace so that messages are tagged with this handler.
	 */
	private static final Class theClass = WcmPostReplicationJobActionHandler.class;

	// Job command line parameter
    private static final String JOB_ID_PARAM = "job_id";
    /**
     * Prefixes searched for in the job's method arguments; their lengths decide where each value
     * starts.
     */
    private static final String DEST_FOLDER_PARAM = "-dest_folder";
    private static final String OBJECT_TYPE_PARAM = "-object_type";
    private static final String LOG_MISMATCH_PARAM = "-log_mismatch";

    /**
     * Relation name used both when querying and when creating translation relations.
     */
    private static final String TRANSLATION_RELATION = "DM_TRANSLATION_OF";

}
