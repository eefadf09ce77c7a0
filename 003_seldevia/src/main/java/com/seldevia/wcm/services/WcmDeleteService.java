/*
 * Routes each delete request to a handler picked from the object's id and kind: folders, WCM
 * content, non-WCM documents, content templates, or the other template and support types. Each
 * handler follows a two-step protocol. validateDelete checks the rules and returns a DeleteOption
 * saying what kind of delete is possible, and the client passes that option back to deleteObject
 * together with its choices about all versions and all translations. The handlers are stateless
 * and are built fresh on every call. Every helper takes its own session from getDfSession and
 * gives it back in a finally block. Destructive paths usually notify dependently linked objects
 * before anything is removed.
 */
package com.seldevia.wcm.services;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmBatchPublisher;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmObjectKind;
import com.seldevia.wcm.WcmRelationUtil;
import com.seldevia.wcm.WcmTranslationInfo;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.WcmWorkflowUtil;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmContentTemplate;
import com.seldevia.wcm.type.IWcmDoc;
import com.seldevia.wcm.type.IWcmFolderMap;
import com.seldevia.wcm.type.IWcmInstructions;
import com.seldevia.wcm.type.IWcmLayoutTemplate;
import com.seldevia.wcm.type.IWcmPreviewTemplate;
import com.seldevia.wcm.type.IWcmPublishingTemplate;
import com.seldevia.wcm.type.IWcmRulesTemplate;
import com.seldevia.wcm.type.IWcmWebTemplate;
import com.seldevia.wcm.type.WcmTemplateRelationInfo;

/**
 * 
 * <p>
 * 
 * <pre>
 * Title:      WcmDeleteService
 * Description: It is service class that provides a method to delete the content objects. 
 *              Depending on objec tyepe and delete operation client should call the 
 *              sevice or service methods.
 *              These methods also do validation and throw WcmServiceExceptions.
 * </pre>
 * 
 */

public class WcmDeleteService extends WcmService implements IWcmDeleteService
{

	/**
	 * This is Service method that calls the related handler's method based on
	 * the object kind of id Passed in.
	 * 
	 * <p>
	 * 
	 * <pre>
	 * It allows client to do validation before deleting an object
	 *      -  Does mirror exist.
	 *      -  Does Transaltion exists. 
	 *      
	 * For Folder :
	 *      -  Checks for Mirror.
	 *      -  If folder is empty
	 *      
	 * For Content Type Objects :
	 *      -  Checks for mirror
	 * 
	 * @param id  This parameter specifies the object Id of the object to be deleted.
	 * 
	 * @return It returns Delete Option e.g., DELETE_MIRRORED,...
	 * 
	 * @throws DfException
	 * 
	 * </pre>
	 *  
	 */
	@Override
  public DeleteOption validateDelete(IDfId id) throws DfException
	{
		// A new handler is built for each call, so nothing found here is kept for a later
		// deleteObject; the returned option is the only link between the two steps.
		IDeleteHandler handler = getDeleteHandler(id);
		return handler.validateDelete(id);

	}

	/**
	 * The content and template handlers refuse when only one version exists, the folder handler
	 * always throws, and the non-WCM handler returns DELETE_VERSION without checking anything.
	 */
	@Override
  public DeleteOption validateDeleteVersion(IDfId id) throws DfException
	{
		IDeleteHandler handler = getDeleteHandler(id);
		return handler.validateDeleteVersion(id);
	}

	/**
	 * This is Service method that calls the related handler's method based on
	 * the object kind of id passed In.
	 * Delete Object methods does actual dleletion process.
	 * 
	 * <P>
	 * @param targetId  This parameter specificied thelocaion from where object is to be  deleted.
	 * 			 NULL for contentType objects.
	 * 
	 * @param deleteCode  This parameter specifies which action user wants to perform.
	 * 
	 * @param bDeleteAll  This parameter specifies whether to delete all Versions or a single Version
	 * 
	 * @param bDeleteTrans This parameter specifies whether to delete "all Transslations" or "no Translations"
	 * 
	 * @return void
	 * 
	 * @throws DfException
	 */
	@Override
  public void deleteObject(IDfId id, IDfId targetId, DeleteOption deleteCode, boolean bDeleteAll,
		boolean bDeleteTrans) throws DfException
	{
		// The handler chooses its branch from deleteCode and the two flags; targetId only matters
		// on the paths that unlink a single mirror.
		IDeleteHandler handler = getDeleteHandler(id);
		handler.deleteObject(id, targetId, deleteCode, bDeleteAll, bDeleteTrans);
	}

	/**
	 * Dispatches on the id of the chosen version, so the handler's kind is taken from that version
	 * rather than from the current one.
	 */
	@Override
  public void deleteVersion(IDfId chosenObjId) throws DfException
	{
		IDeleteHandler handler = getDeleteHandler(chosenObjId);
		handler.deleteVersion(chosenObjId);
	}

	/**
	 * This is Service method  deletes the alert.
	 * 
	 * <P>
	 * @param alertId  This parameter specificied the alert object id.
	 * 
	 * @return void
	 * 
	 * @throws DfException
	 */
	@Override
  public void deleteAlert(IDfId alertId) throws DfException
	{
		// Uses its own session, unlike the handlers, which each open and release sessions per
		// helper.
		IDfSession session = null;
		try
		{
			session = this.getDfSession();
			// The named DQL "admin.deletealert" is filled with the alert id, and its first result
			// row gives the item_id that the alert points to.
			String strQueryString = WcmDQLUtil.getDQL("admin.deletealert",
			  new String[] { alertId.toString() });
			IDfQuery query = new DfQuery();
			query.setDQL(strQueryString);
			IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
			String itemID = null;
			// Only the first row is read; any further rows are ignored.
			if (collection.next())
			{
				itemID = collection.getString("item_id");
			}
			// The collection is closed before the follow-up object operations run on the same
			// session.
			collection.close();
			collection = null;

			// The linked item is destroyed only when the query returned a non-empty id other than
			// the fixed zero string; in every case the alert itself is still dequeued below.
			if ((itemID != null) && !(itemID.equals("0000000000000000")) && !(itemID.equals("")))
			{
				IDfPersistentObject perObj = session.getObject(new DfId(itemID));
				perObj.destroy();
			}

			// Runs after any item destroy, so a failed destroy leaves the alert in the queue.
			session.dequeue(alertId);

		}
		finally
		{
			releaseDfSession(session);
		}
	}

	/**
	 * This generic method that calls the related handler's method based on
	 * the object kind of id.
	 * 
	 * 
	 * <P>
	 * @param id specify an object-instance from which you want to obtain the handler.
	 * 
	 * @return IDeleteHandler.
	 * 
	 * @throws DfException
	 */
	private IDeleteHandler getDeleteHandler(IDfId id) throws DfException
	{
		// Stays null when the kind matches none of the branches below.
		IDeleteHandler handler = null;
		// The kind is looked up through the application context; the folder test below is decided
		// by the id text alone.
		WcmObjectKind objKind = WcmUtil.getObjectKind(this.getWcmAppContext(), id);
		// The id prefix is checked before the kind. Any id starting with "0b" or "0c" goes to the
		// folder handler whatever the looked-up kind is.
		if (id.getId().startsWith("0b") || id.getId().startsWith("0c"))
		{
			handler = new WcmFolderDeleteService();
		}
		else
		{
			if (objKind == WcmObjectKind.CONTENT)
			{
				handler = new WcmDeleteObjectService();
			}
			else if (objKind == WcmObjectKind.NON_WCM_CONTENT)
			{
				handler = new NonWcmDocDeleteService();
			}
			else if (objKind == WcmObjectKind.CONTENT_TEMPLATE)
			{
				handler = new WcmDeleteContentTemplateService();
			}
			else if (objKind == WcmObjectKind.LAYOUT_TEMPLATE
			  || objKind == WcmObjectKind.PUBLISHING_TEMPLATE
			  || objKind == WcmObjectKind.RULES_TEMPLATE
			  || objKind == WcmObjectKind.WCM_INSTRUCTIONS
			  || objKind == WcmObjectKind.PREVIEW_TEMPLATE
			  || objKind == WcmObjectKind.WCM_FOLDER_MAP)
			{
				// Six kinds share one handler; its getTemplateObject has a branch for each of
				// them.
				handler = new WcmDeleteSupportingTemplateService();
			}
		}

		return handler;

	}

	/**
	 * This method returns number of versionsof the object.
	 * 
	 * <P>
	 * @param id specify an object-instance for which nubmer of version to be returned.
	 * 
	 * @return int.
	 * 
	 * @throws DfException
	 */
	private int getNumberOfVersions(IDfId id) throws DfException
	{
		// Counts the rows returned by getVersions(null) one by one. The content and template
		// handlers use this to refuse deleting a version when the count is exactly 1.
		IDfSession session = null;
		try
		{
			session = this.getDfSession();
			IDfSysObject obj = (IDfSysObject) session.getObject(id);
			IDfCollection coll = obj.getVersions(null);

			// count the versions
			int numVersions = 0;
			while (coll.next())
			{
				numVersions++;
			}
			coll.close();

			return (numVersions);
		}
		catch (DfException e)
		{
			// Traces only when WCMDELETEOBJECT tracing is on, then rethrows the same exception
			// unchanged.
			if (Trace.WCMDELETEOBJECT)
			{
				Trace.println(" getNumberOfVersions : " + e.getMessage());
			}
			throw e;
		}
		finally
		{
			this.releaseDfSession(session);
		}
	}

	/**
	 * Delete handler interface. Provides structure for handling delete functionality
	 * for each different types of objects.
	 */
	private interface IDeleteHandler
	{

		/**
		 * Contract: validateDelete returns the option the caller should offer the user;
		 * deleteObject later receives that option back as deleteCode.
		 */
		public DeleteOption validateDelete(IDfId objId) throws DfException;

		public void deleteObject(IDfId objId, IDfId checkedTargetId, DeleteOption deleteCode,
			boolean bDeleteAll, boolean bDeleteTrans) throws DfException;

		public DeleteOption validateDeleteVersion(IDfId objId) throws DfException;

		public void deleteVersion(IDfId objId) throws DfException;

	}

	/**
	 * Handler class responsible for deleting Content Objects
	 */
	private class WcmDeleteObjectService implements IDeleteHandler
	{
		/**
		 * This method does validation before deleting an object.
		 * These validation are :
		 * 		-  Does mirror exist.
		 * 		-  Does Transaltion exists. 
		 *      
		 * Validation are done based on object status
		 * 
		 * 
		 * <P>
		 * @param objId  Object Id of object to be deleted.
		 * 
		 * @return DeleteOption  e.g., DELETE_MIRRORED, DELETE_MIRRORED_TRANSLATIONS, DELETE_OBJECT,
		 * 			DELETE_TRANSLATIONS.
		 * 	
		 * @throws DfException
		 */
		@Override
    public DeleteOption validateDelete(IDfId objId) throws DfException
		{
			// Validation for content has three stages: a current-version check, the state and
			// workflow rules, and then the mirror/translation classification that picks the
			// option.
			boolean bHasTransaltions = false;
			boolean bMirrored = false;

			IDfSession session = null;

			try
			{
				session = getDfSession();
				IWcmContent contentVersionObj = (IWcmContent) getWcmAppContext().getObject(
				  objId, IWcmContent.class.getName(), session);

				// first check if current version
				if (!contentVersionObj.isCurrentVersion())
				{
					// Rejects a non-current version before any other rule is looked at.
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_DELETE_OBJ_IS_NOT_CURRENT,
					  contentVersionObj.getObjectName(), null, null);
				}

				// Read while the session is still open, because the session is released before the
				// later checks, which open sessions of their own.
				bHasTransaltions = contentVersionObj.hasTranslations();

			}
			finally
			{
				releaseDfSession(session);
			}

			// Passing true also checks every other version of the chronicle unless the object is
			// mirrored; any rule failure throws, so no option is returned.
			checkRulesToDelete(objId, true);

			bMirrored = isMirrored(objId);

			// Precedence: mirrored and translated gives DELETE_MIRRORED_TRANSLATIONS, then
			// translations alone, then mirror alone. For example, two folder links plus
			// translations gives the combined option, and one folder link plus translations gives
			// DELETE_TRANSLATIONS.
			if (bMirrored && bHasTransaltions)
			{
				return DeleteOption.DELETE_MIRRORED_TRANSLATIONS;
			}

			if (bHasTransaltions)
			{
				return DeleteOption.DELETE_TRANSLATIONS;
			}

			if (bMirrored)
			{
				return DeleteOption.DELETE_MIRRORED;
			}

			return DeleteOption.DELETE_OBJECT;
		}

		/**
		 * This method does validation before deleting a version.
		 * These validation are :
		 * 		-  Is part of edition
		 * 
		 * 
		 * <P>
		 * @param objId  Object Id of version.
		 * 
		 * @return DeleteOption  e.g.,  DELETE_VERSION.
		 * 					
		 * @throws DfException
		 */
		@Override
    public DeleteOption validateDeleteVersion(IDfId objId) throws DfException
		{
			// first check if only one version is there

			if (getNumberOfVersions(objId) == 1)
			{
				// A chronicle with a single version cannot lose a version; deleting the whole
				// object is the path for that.
				throw new WcmServiceException(getServiceResourceBundle(),
				  IWcmServiceException.WCM_DELETE_VERSION_NOT_ALLOWED, null, null, null);
			}

			// False limits the state rules to this version, so other versions in the chronicle are
			// not inspected.
			checkRulesToDelete(objId, false);

			IDfSession session = null;

			try
			{
				session = getDfSession();
				IWcmContent contentVersionObj = (IWcmContent) getWcmAppContext().getObject(
				  objId, IWcmContent.class.getName(), session);

				// A version that belongs to an edition cannot be removed on its own.
				if (contentVersionObj.isPartOfEdition())
				{
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_OBJ_IS_IN_EDITION,
					  contentVersionObj.getObjectName(), null, null);
				}
			}
			finally
			{
				releaseDfSession(session);
			}

			return DeleteOption.DELETE_VERSION;
		}

		/**
		 * This method does the actual deletion based on delete option passed in.
		 * 
		 * Delete options are :
		 *      -  DELETE_OBJECT
		 *      -  DELETE_MIRRORED
		 *      -  DELETE_TRANSLATIONS
		 *      -  DELETE_MIRRORED_TRANSLATIONS
		 * 
		 * @param objId  object id of object to be deleted.
		 * 
		 * @param folderId  the actual target foldre id from where object
		 * 				is to be deleted
		 *            
		 * @param deleteCode      Delete option
		 * 
		 * @param bDeleteAll		 For partof edition or mirrored items
		 * 				whether user has chosen to delete all versions
		 * 
		 * @param bDeleteAllTranslations	  For partof edition or mirrored items
		 * 				whether user has chosen to delete all translations
		 * 				or to delete only target translation.
		 *            
		 * 
		 * @throws DfException
		 */

		@Override
    public void deleteObject(IDfId objId, IDfId folderId, com.seldevia.wcm.services.IWcmDeleteService.DeleteOption deleteCode, boolean bDeleteAll, boolean bDeleteAllTranslations)
		  throws DfException
		{
			// Any version of the chronicle in an edition counts. This is looked up before the
			// null-option check, so it runs even for a null deleteCode.
			boolean bIsPartOfEdition = false;
			IDfCollection col = null;

			bIsPartOfEdition = isAnyVersionPartOfEdition(objId);

			if (Trace.WCMDELETEOBJECT)
			{
				Trace.println(" delete code - " + deleteCode + " part of edition - "
				  + bIsPartOfEdition + " bDeleteAll " + bDeleteAll + " bDeleteAllTranslations "
				  + bDeleteAllTranslations);
			}
			try
			{
				if (deleteCode == null)
				{
					// A null option is refused before any notification or change happens.
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_DELETED_OPTION_NULL);

				}

				// Linked objects are notified before any unlink or delete, so they are told even
				// if a later step throws.
				findDependantObjectandSendNotification(objId);

				// The combined option is driven by both flags. When any version is in an edition,
				// translations are only unlinked, never destroyed, so edition copies survive.
				if (deleteCode == DeleteOption.DELETE_MIRRORED_TRANSLATIONS)
				{
					if (bIsPartOfEdition)
					{
						if (!bDeleteAll && bDeleteAllTranslations)
						{
							// One folder, all translations: each translation's versions are
							// unlinked from folderId only.
							UnlinkAllTranslationsFromFolder(objId, folderId);
						}
						else if (bDeleteAll && bDeleteAllTranslations)
						{
							// Every translation is rule-checked first, so a failing translation
							// stops the operation before anything is unlinked.
							checkTransaltionsForDeleteOperation(objId);
							unlinkAllTranslationsFromAllFolders(objId, folderId);
						}
						else if (bDeleteAll && !bDeleteAllTranslations)
						{
							// All versions but not translations: only this chronicle is handled;
							// non-edition versions are deleted and edition versions are unlinked
							// from non-edition folders.
							unlinkAllVersionsFromAllFolders(objId);
						}
						else
						{
							if (!bDeleteAll && !bDeleteAllTranslations)
							{
								// Neither flag set is refused for this option.
								throw new WcmServiceException(getServiceResourceBundle(),
								  IWcmServiceException.WCM_OBJ_TRANSLATION_CANNOT_BE_DELETED_HERE);
							}
						}
					}
					else
					{
						// No version is in an edition, so the all-and-all case can destroy the
						// translations outright instead of unlinking them.
						if (!bDeleteAll && bDeleteAllTranslations)
						{
							UnlinkAllTranslationsFromFolder(objId, folderId);
						}
						else if (bDeleteAll && bDeleteAllTranslations)
						{
							checkTransaltionsForDeleteOperation(objId);
							deleteAllTranslationsFromAllFolders(objId);
						}
						else if (bDeleteAll && !bDeleteAllTranslations)
						{
							unlinkAllVersionsFromAllFolders(objId);
						}
						else
						{
							if (!bDeleteAll && !bDeleteAllTranslations)
							{
								throw new WcmServiceException(getServiceResourceBundle(),
								  IWcmServiceException.WCM_OBJ_TRANSLATION_CANNOT_BE_DELETED_HERE);
							}
						}
					}

				}

				else if (deleteCode == DeleteOption.DELETE_TRANSLATIONS)
				{
					// With all translations chosen, an object in an edition unlinks the
					// translations from folderId, while one outside any edition deletes every
					// version of every translation.
					if (bDeleteAllTranslations && bIsPartOfEdition)
					{
						checkTransaltionsForDeleteOperation(objId);
						UnlinkAllTranslationsFromFolder(objId, folderId);
					}
					else if (bDeleteAllTranslations && !bIsPartOfEdition)
					{
						checkTransaltionsForDeleteOperation(objId);
						deleteAllTranslationsFromAllFolders(objId);
					}
					else
					{
						// Keeping the translations: only the relation rows are removed, and then
						// this object's versions are deleted.
						IDfSession session = getDfSession();
						try
						{
							IDfClientX clientX = new DfClientX();
							IDfSysObject obj = (IDfSysObject) session.getObject(objId);
							// The chronicle id is used because the relation rows may point at the
							// chronicle as child or at this exact version as parent.
							String chronicleId = obj.getString("i_chronicle_id");

							IDfQuery query = clientX.getQuery();

							// Matches DM_TRANSLATION_OF rows where this chronicle is the child or
							// this version id is the parent, so links in both directions are
							// found.
							String queryStr = "SELECT r_object_id FROM dm_relation WHERE relation_name='DM_TRANSLATION_OF' AND (child_id='"
							  + chronicleId + "' OR parent_id='" + objId.getId() + "')";

							if (Trace.WCMDELETEOBJECT)
							{
								Trace.println("deleteObject query - " + queryStr);
							}

							query.setDQL(queryStr);

							// Runs as DF_QUERY, not the read-only query type used elsewhere in
							// this handler, while the relations are destroyed inside the loop.
							col = query.execute(session, IDfQuery.DF_QUERY);

							while (col.next())
							{
								String relationId = col.getString("r_object_id");
								IDfPersistentObject relObj = session.getObject(new DfId(relationId));
								if (Trace.WCMDELETEOBJECT)
								{
									Trace.println("destroying translation relation - "
									  + relObj.getObjectId().getId() + ", parent ID "
									  + objId.getId() + ", child ID " + chronicleId);
								}
								// Each relation is destroyed before the versions are deleted, so
								// no translation relation is left pointing at a removed chronicle.
								relObj.destroy();
							}

							deleteAllVersions(objId);
						}

						finally
						{
							// col may still be null if the query failed; the helper is given it as
							// is, and then the session is released.
							WcmWorkflowUtil.closeCollection(col);
							releaseDfSession(session);
						}
					}

				}
				else if (deleteCode == DeleteOption.DELETE_MIRRORED)
				{

					// The edition state decides between unlinking and deleting. In an edition, all
					// gives a per-version delete or unlink, and single unlinks from folderId.
					// Outside an edition, all runs the stricter mirrored rules and then deletes.
					if (bDeleteAll && bIsPartOfEdition)
					{
						unlinkAllVersionsFromAllFolders(objId);
					}
					else if (!bDeleteAll && bIsPartOfEdition)
					{
						unlinkAllVersionsFromFolder(objId, folderId);
					}
					else if (bDeleteAll)
					{
						// Plain checkRulesToDelete lets any mirrored object through, so deleting
						// every copy re-checks the state without that exemption and adds a
						// permission check.
						checkRulesToDeleteMirroredObjectAll(objId, true);
						deleteAllVersions(objId);
					}
					else
					{
						unlinkAllVersionsFromFolder(objId, folderId);
					}

				}
				else if (deleteCode == DeleteOption.DELETE_OBJECT)
				{
					// Other options, such as DELETE_VERSION, match no branch and do nothing here
					// beyond the notification.
					deleteAllVersions(objId);
				}

			}
			catch (DfException e)
			{
				// Traced and rethrown unchanged; nothing done before the failure is rolled back
				// here.
				if (Trace.WCMDELETEOBJECT)
				{
					Trace.println(e.toString());
				}
				throw e;
			}

		}

		/**
		 * This method does deletes the specified version.
		 *            
		 * 
		 * @param objId  object id of the version to be deleted.
		 * 
		 * @throws DfException
		 */

		@Override
    public void deleteVersion(IDfId objId) throws DfException
		{
			IDfSession session = null;
			try
			{
				session = getDfSession();
				IWcmContent contentVersionObj = (IWcmContent) getWcmAppContext().getObject(
				  objId, IWcmContent.class.getName(), session);
				// Removes only this version through the content object's own deleteThisVersion.
				contentVersionObj.deleteThisVersion();
			}
			finally
			{
				releaseDfSession(session);
			}
		}

		/**
		 * This method un-link specified version from specified folder.
		 *            
		 * 
		 * @param objId  object id of the version .
		 * 
		 * @throws DfException
		 */

		private void unlinkFromFolder(IDfId objId, IDfId folderId) throws DfException
		{
			// Removes the link to folderId through the content object's removeMirror, passing true
			// as the second argument.
			IDfSession session = null;
			try
			{
				session = getDfSession();
				IWcmContent contentObj = (IWcmContent) getWcmAppContext().getObject(objId,
				  IWcmContent.class.getName(), session);
				contentObj.removeMirror(folderId, true);
			}
			finally
			{
				releaseDfSession(session);
			}

		}

		/**
		 * This method determines whether specified object is a
		 * Mirrored Object.
		 * 
		 * @param objId  object id of the object to be checked.
		 *            
		 * @return boolean true/false.
		 * 
		 * @throws DfException
		 */

		private boolean isMirrored(IDfId objId) throws DfException
		{

			// An object counts as mirrored only when it is linked to more than one folder: zero or
			// one link gives false, two or more give true.
			boolean bMirrored = false;
			IDfSession session = null;
			try
			{
				session = getDfSession();
				IDfSysObject contentObj = (IDfSysObject) session.getObject(objId);
				int folderCount = contentObj.getFolderIdCount();
				if (folderCount > 1)
				{
					bMirrored = true;
				}
				else
				{
					bMirrored = false;

				}

			}
			finally
			{
				releaseDfSession(session);

			}

			return bMirrored;
		}

		/**
		 * Three rules must hold: the state is before staging, expired, or the object is mirrored;
		 * no workflow flag is set; and, when asked, every other version is also before staging or
		 * expired.
		 */
		private void checkRulesToDelete(IDfId objId, boolean bchekAllVersions) throws DfException
		{

			IDfSession session = null;

			try
			{
				session = getDfSession();
				IWcmContent contentObj = (IWcmContent) getWcmAppContext().getObject(objId,
				  IWcmContent.class.getName(), session);

				// The status labels come from the repository's WCM config, not from constants, so
				// comparisons follow whatever symbols are configured.
				IWcmConfig config = getWcmAppContext().getConfig(session);
				String stagingLable = config.getStagingSymbol();
				String approvedLable = config.getApprovedSymbol();
				String activedLable = config.getActiveSymbol();
				String expireLable = config.getExpiredSymbol();

				// The object must be in a state before staging, expired or mirrored.

				String curStateName = contentObj.getPublishState();
				String curVersionState = contentObj.getVersionStatus();

				// When the publish state and the version status match, ignoring case, the
				// content's own isStateBefore is used. Otherwise the version status is placed in
				// the lifecycle policy and compared with the staging label.
				if (curStateName.equalsIgnoreCase(curVersionState))
				{
					// The empty branch means the rule passed. The expired comparison is
					// case-sensitive, unlike the equality test above it.
					if (contentObj.isStateBefore(stagingLable) || curStateName.equals(expireLable)
					  || isMirrored(objId))
					{
					}
					else
					{
						// The error message is given the staging, approved and active labels to
						// show the states that block deletion.
						throw new WcmServiceException(getServiceResourceBundle(),
						  IWcmServiceException.WCM_OBJ_NOT_WIP_EXPIRED_STATE,
						  stagingLable, approvedLable, activedLable);
					}

				}
				else
				{
					if (isStateBeforeStaging(contentObj, curVersionState) || curStateName.equals(expireLable) || isMirrored(objId))
					{
					}
					else
					{
						throw new WcmServiceException(getServiceResourceBundle(),
						  IWcmServiceException.WCM_OBJ_NOT_WIP_EXPIRED_STATE,
						  stagingLable, approvedLable, activedLable);
					}

				}

				// There is not a signoff outstanding for current version of the content.

				if (contentObj.getWorkflowFlag())
				{
					// An outstanding workflow blocks deletion even for mirrored objects, because
					// this check comes after the mirror exemption.
					throw new WcmServiceException(getServiceResourceBundle(),
					                              IWcmServiceException.WCM_OBJ_ASSOCIATED_WITH_WORKFLOW, contentObj.getObjectName(),
					                              null, null);
				}

				// All versions of the content is in a status before staging
				if (bchekAllVersions)
				{
					// Mirrored objects skip the check of the other versions.
					if (isMirrored(objId))
					{
					}
					else
					{
						checkAllVersionsForDeleteOperation(objId);
					}

				}

			}
			finally
			{
				releaseDfSession(session);

			}

		}

		/**
		 * Like checkRulesToDelete, but with no mirror exemption and no workflow test, and with a
		 * permission test added. Used when every copy of a mirrored object is to be deleted.
		 */
		private void checkRulesToDeleteMirroredObjectAll(IDfId objId, boolean bchekAllVersions)
		  throws DfException
		{

			IDfSession session = null;

			try
			{
				session = getDfSession();
				IWcmContent contentObj = (IWcmContent) getWcmAppContext().getObject(objId,
				  IWcmContent.class.getName(), session);

				IWcmConfig config = getWcmAppContext().getConfig(session);
				String stagingLable = config.getStagingSymbol();
				String approvedLable = config.getApprovedSymbol();
				String activedLable = config.getActiveSymbol();
				String expireLable = config.getExpiredSymbol();

				// The object must be in a state before staging or expired.

				String curStateName = contentObj.getPublishState();
				String curVersionState = contentObj.getVersionStatus();

				if (curStateName.equalsIgnoreCase(curVersionState))
				{
					if (contentObj.isStateBefore(stagingLable) || curStateName.equals(expireLable))
					{
					}
					else
					{
						throw new WcmServiceException(getServiceResourceBundle(),
						  IWcmServiceException.WCM_OBJ_NOT_WIP_EXPIRED_STATE,
						  stagingLable, approvedLable, activedLable);
					}

				}
				else
				{
					if (isStateBeforeStaging(contentObj, curVersionState) || curStateName.equals(expireLable))
					{
					}
					else
					{
						throw new WcmServiceException(getServiceResourceBundle(),
						  IWcmServiceException.WCM_OBJ_NOT_WIP_EXPIRED_STATE,
						  stagingLable, approvedLable, activedLable);
					}

				}

				int permit = contentObj.getPermit();
				// Any permit value below 7 is refused with a no-delete-permission error.
				if (permit < 7)
				{
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_OBJ_NO_DELETE_PERMISSION,
					  contentObj.getObjectName(), null, null);
				}

				// All versions of the content is in a status before staging
				if (bchekAllVersions)
				{
					// Always called with true from the shown code, so the other versions are
					// checked as well.
					checkAllVersionsForDeleteOperation(objId);

				}

			}
			finally
			{
				releaseDfSession(session);

			}

		}

		/**
		 * Compares positions in the policy's state_name values. For example, with values [draft,
		 * staging, approved] and version status draft, s1=0 and s2=1, so the result is true; a
		 * status of approved gives s1=2, which is not less than 1, so the result is false.
		 */
		private boolean isStateBeforeStaging(IWcmContent contentObj, String curVersionState)
		  throws DfException
		{
			IDfSession session = null;

			try
			{
				session = getDfSession();
				IWcmConfig config = getWcmAppContext().getConfig(session);
				String stagingLable = config.getStagingSymbol();

				IDfId policyId = contentObj.getPolicyId();
				IDfPersistentObject policyObj = session.getObject(policyId);
				// findString gives the index of the value in the repeating state_name attribute,
				// so the comparison follows the policy's state order.
				int s1 = policyObj.findString("state_name", curVersionState);
				int s2 = policyObj.findString("state_name", stagingLable);

				if (s1 >= s2)
				{
					return false;
				}

				return true;

			}
			finally
			{
				releaseDfSession(session);
			}

		}

		/**
		 * Queries every other version in the chronicle and throws on the first one that is after
		 * staging and not expired.
		 */
		private void checkAllVersionsForDeleteOperation(IDfId objId) throws DfException
		{
			IDfSession session = null;
			IDfCollection col = null;
			try
			{
				session = getDfSession();
				IWcmContent contentObj = (IWcmContent) getWcmAppContext().getObject(objId,
				  IWcmContent.class.getName(), session);

				IWcmConfig config = getWcmAppContext().getConfig(session);
				String stagingLable = config.getStagingSymbol();
				String approvedLable = config.getApprovedSymbol();
				String activedLable = config.getActiveSymbol();
				String expireLable = config.getExpiredSymbol();

				IDfClientX clientX = new DfClientX();
				IDfQuery qry = clientX.getQuery();

				String chronicleId = contentObj.getString("i_chronicle_id");
				String strObjId = contentObj.getString("r_object_id");

				// The (all) clause includes non-current versions, and the given object is excluded
				// because it has already been checked by the caller.
				String qryStr = "select r_object_id from dm_document (all) where i_chronicle_id='"
				  + chronicleId + "' and r_object_id<>'" + strObjId + "'";

				qry.setDQL(qryStr);

				col = qry.execute(session, IDfQuery.DF_READ_QUERY);

				while (col.next())
				{
					strObjId = col.getString("r_object_id");
					IDfId collObjId = clientX.getId(strObjId);
					IWcmContent newContentObj = (IWcmContent) getWcmAppContext().getObject(
					  collObjId, IWcmContent.class.getName(), session);
					// Fetched again before its state is read, so the check uses the repository's
					// current values.
					newContentObj.fetch("");

					String curStateName = newContentObj.getPublishState();

					if (newContentObj.isStateAfter(stagingLable) && !curStateName.equals(expireLable))
					{
						throw new WcmServiceException(getServiceResourceBundle(),
						  IWcmServiceException.WCM_VERSION_NOT_WIP_EXPIRED_STATE, stagingLable,
						  approvedLable, activedLable);
					}

				}

			}
			catch (DfException e)
			{
				throw e;
			}

			finally
			{
				// Close errors are ignored here so that the session is still released and any
				// earlier exception is not replaced.
				if (col != null)
				{
					try
					{
						col.close();
						col = null;
					}
					catch (DfException e2)
					{
					}

				}

				releaseDfSession(session);
			}

		}

		/*----------------------------------------------------
		 Validation 

		 Checks the delete rules for every translation of the object.
		 ----------------------------------------------------*/
		private void checkTransaltionsForDeleteOperation(IDfId objId) throws DfException
		{
			IDfSession session = null;
			// Declared outside the try block so the catch can put them into its message; they are
			// still null if reading the config failed.
			String stagingLable = null;
			String approvedLable = null;
			String activedLable = null;

			try
			{
				session = getDfSession();
				IDfId transId = null;

				IWcmConfig config = getWcmAppContext().getConfig(session);
				stagingLable = config.getStagingSymbol();
				approvedLable = config.getApprovedSymbol();
				activedLable = config.getActiveSymbol();

				// The translation list is built with its own session, apart from the one opened
				// above.
				IDfList translations = getTranslationFilesList(objId);
				int count = translations.getCount();

				for (int t = 0; t < count; t++)
				{
					transId = translations.getId(t);
					if (Trace.WCMDELETEOBJECT)
					{
						Trace.println(" translation " + t + " id : " + transId.toString());
					}
					// Each translation gets the full rules, including the check of its other
					// versions.
					checkRulesToDelete(transId, true);
				}

			}
			catch (DfException e)
			{
				// Any DfException from any translation is replaced by a single translation-state
				// error with the three labels; the original message is not carried over.
				throw new WcmServiceException(getServiceResourceBundle(),
				  IWcmServiceException.WCM_TRANSLATION_VERSION_NOT_WIP_EXPIRED_STATE,
				  stagingLable, approvedLable, activedLable);
			}
			finally
			{
				releaseDfSession(session);
			}

		}

		/**
		 * This method determines whether any version of
		 * the specified object is part of edition.
		 * 
		 * @param objId  object id of the object to be checked.
		 *            
		 * @return boolean true/false.
		 * 
		 * @throws DfException
		 */

		private boolean isAnyVersionPartOfEdition(IDfId objId) throws DfException
		{

			// Returns as soon as the given version itself is in an edition; otherwise it queries
			// the rest of the chronicle.
			boolean bPartOfEdition = false;
			IDfSession session = null;
			IDfCollection col = null;
			try
			{
				session = getDfSession();
				IWcmContent contentObj = (IWcmContent) getWcmAppContext().getObject(objId,
				  IWcmContent.class.getName(), session);

				if (contentObj.isPartOfEdition())
				{
					bPartOfEdition = true;
					return bPartOfEdition;
				}

				IDfClientX clientX = new DfClientX();
				IDfQuery qry = clientX.getQuery();

				String chronicleId = contentObj.getString("i_chronicle_id");
				String strObjId = contentObj.getString("r_object_id");

				// With a null or empty chronicle id no query runs and the result is false.
				if (chronicleId != null && !chronicleId.equals(""))
				{

					String qryStr = "select r_object_id from dm_document (all) where i_chronicle_id='"
					  + chronicleId + "' and r_object_id<>'" + strObjId + "'";
					qry.setDQL(qryStr);
					col = qry.execute(session, IDfQuery.DF_READ_QUERY);

					while (col.next())
					{
						strObjId = col.getString("r_object_id");
						IDfId collObjId = clientX.getId(strObjId);
						IWcmContent newContentObj = (IWcmContent) getWcmAppContext().getObject(
						  collObjId, IWcmContent.class.getName(), session);
						// The loop goes on after a match; the result stays true, but the remaining
						// versions are still loaded.
						if (newContentObj.isPartOfEdition())
						{
							bPartOfEdition = true;
						}

					}

				}
				else
				{
					bPartOfEdition = false;
				}

			}
			catch (DfException e)

			{
				throw e;
			}
			finally
			{
				if (col != null)
				{
					try
					{
						col.close();
						col = null;
					}
					catch (DfException e2)
					{
					}

				}
				releaseDfSession(session);
			}

			return bPartOfEdition;
		}

		/**
		 * This method determines whether any of the translation is part Of edition.
		 * 
		 * 
		 * @param objId     object id of the object to be checked.
		 *            
		 * @return boolean  true/false.
		 * 
		 * @throws DfException
		 */

		private boolean isAnyTranslationPartOfEdition(IDfId objId) throws DfException
		{
			// Stops at the first translation that has any version in an edition; with no
			// translations it returns false.
			IDfSession session = null;

			boolean bIsPartOfEdition = false;

			try
			{
				session = getDfSession();
				IDfId transId = null;

				IDfList translations = getTranslationFilesList(objId);
				int count = translations.getCount();

				for (int t = 0; t < count; t++)
				{
					transId = translations.getId(t);
					if (Trace.WCMDELETEOBJECT)
					{
						Trace.println(" translation " + t + " id : " + transId.toString());
					}
					bIsPartOfEdition = isAnyVersionPartOfEdition(transId);
					if (bIsPartOfEdition)
					{
						return bIsPartOfEdition;
					}
				}

			}
			catch (DfException e)
			{
				throw e;
			}
			finally
			{
				releaseDfSession(session);
			}

			return bIsPartOfEdition;

		}

		/**
		 * Turns the content's translation info into an id list. A null info list gives an empty
		 * list, so callers simply loop zero times.
		 */
		private IDfList getTranslationFilesList(IDfId objId) throws DfException
		{
			IDfList idfList = new DfList();
			IDfSession session = null;
			try
			{
				session = getDfSession();
				IWcmContent curDocObj = (IWcmContent) getWcmAppContext().getObject(objId,
				  IWcmContent.class.getName(), session);
				WcmTranslationInfo.List transList = curDocObj.getTranslationListInfo();
				if (transList != null)
				{
					for (int i = 0; i < transList.size(); i++)
					{
						WcmTranslationInfo TransInfo = (WcmTranslationInfo) transList.get(i);
						IDfId trId = TransInfo.getObjectId();
						idfList.appendId(trId);
					}
				}

			}

			finally
			{
				releaseDfSession(session);
			}
			return idfList;
		}

		/**
		 * This method deletes the versions of the specified object that are not part of
		 * an edition and un-links the others from all folders that are not editions.
		 * 
		 * @param objId     object id of the object.
		 * 
		 * @throws DfException
		 */

		private void unlinkAllVersionsFromAllFolders(IDfId objId) throws DfException
		{

			// Deletes every version outside an edition, and detaches the edition versions from
			// every folder that is not itself an edition.
			IDfCollection versions = null;
			IDfSession tranSession = null;
			boolean bAbortTransaction = false;

			try
			{

				tranSession = getDfSession();

				IWcmContent contentObject = (IWcmContent) getWcmAppContext().getObject(objId,
				  IWcmContent.class.getName(), tranSession);

				versions = contentObject.getVersions(null);

				while (versions.next())
				{
					IDfId docId = versions.getId("r_object_id");
					IWcmContent contentVersionObj = (IWcmContent) getWcmAppContext().getObject(
					  docId, IWcmContent.class.getName(), tranSession);
					int folderCount = contentVersionObj.getFolderIdCount();
					// A version in no edition is deleted outright and the loop moves on to the
					// next version.
					if (contentVersionObj.isPartOfEdition() == false)
					{
						if (Trace.WCMDELETEOBJECT)
						{
							Trace.println(" not part of edition - deleting this Version ");
						}
						contentVersionObj.deleteThisVersion();
						continue;
					}
					else
					{
						if (Trace.WCMDELETEOBJECT)
						{
							Trace.println(" part of edition - unlinking this Version ");
						}

						// Counts down from folderCount - 1 to 0, so if an unlink shortens the
						// folder list, the indices still to be visited stay in place.
						for (int curFolderNum = folderCount - 1; curFolderNum >= 0; curFolderNum--)
						{
							IDfId nextFolderId = contentVersionObj.getFolderId(curFolderNum);
							if (Trace.WCMDELETEOBJECT)
							{
								Trace.println(" folder " + curFolderNum + " id : "
								  + nextFolderId.toString());
							}
							// Edition folders keep their link, so edition content stays reachable.
							boolean bEdition = WcmUtil.isEdition(getWcmAppContext(),
							  nextFolderId);
							if (!bEdition)
							{
								contentVersionObj.unlinkThisVersion(nextFolderId);
							}
						}
					}

				}
				versions.close();
				versions = null;

			}
			catch (DfException e)
			{
				// The versions collection is closed on failure, any close error is ignored, and
				// the original exception is rethrown.
				if (versions != null)
				{
					try
					{
						versions.close();
						versions = null;
					}
					catch (DfException e2)
					{
					}
				}
				bAbortTransaction = true;
				throw e;

			}
			finally
			{
				releaseDfSession(tranSession);
			}

		}

		/**
		 * Three cases based on folderId and the mirror state: a plain unlink of all versions, an
		 * unlink of this version with a republish, or a per-version delete or unlink when folderId
		 * is an edition.
		 */
		private void unlinkAllVersionsFromFolder(IDfId objId, IDfId folderId) throws DfException
		{

			IDfSession session = null;

			IDfCollection versions = null;

			try
			{
				session = getDfSession();

				IWcmContent contentObject = (IWcmContent) getWcmAppContext().getObject(objId,
				  IWcmContent.class.getName(), session);

				boolean bEdition = WcmUtil.isEdition(getWcmAppContext(), folderId);
				boolean mirrored = isMirrored(objId);

				if (!bEdition && !mirrored)
				{
					// Not an edition and not mirrored: every version is unlinked from folderId.
					contentObject.unlinkAllVersions(folderId);
				}
				else if (!bEdition && mirrored)
				{
					// Mirrored: only this version loses the folderId link, and its other folder
					// links remain.
					contentObject.unlinkThisVersion(folderId);

					// read the configuration object to find the status symbols.
					IWcmConfig config = getWcmAppContext().getConfig(session);
					String activeSymbol = config.getActiveSymbol();
					String stagingSymbol = config.getStagingSymbol();
					String wipSymbol = config.getWipSymbol();

					// A status-based batch publisher is created with the flags true, false, false;
					// it publishes even when nothing was added.
					WcmBatchPublisher.StatusBased batchPublisher = new WcmBatchPublisher.StatusBased(
					  getWcmAppContext(), true, false, false);

					// an active object is batched in all statuses and its authors are notified
					if (contentObject.getPublishState().equals(activeSymbol))
					{
						// An active object is queued under the active, WIP and staging symbols,
						// and its authors are notified; other states add nothing before publish.
						batchPublisher.addToBatch(objId, activeSymbol);
						batchPublisher.addToBatch(objId, wipSymbol);
						batchPublisher.addToBatch(objId, stagingSymbol);
						findAuthorsandSendNotification(objId);
					}
					batchPublisher.publish();
				}
				else
				{

					// folderId is an edition: a version whose only link is this folder is deleted
					// unless it is in an edition; every other version is just unlinked from
					// folderId.
					versions = contentObject.getVersions(null);

					while (versions.next())
					{
						IDfId docId = versions.getId("r_object_id");
						IWcmContent contentVersionObj = (IWcmContent) getWcmAppContext().getObject(
						  docId, IWcmContent.class.getName(), session);
						int folderCount = contentVersionObj.getFolderIdCount();
						if (folderCount == 1)
						{
							if (contentVersionObj.isPartOfEdition() == false)
							{
								contentVersionObj.deleteThisVersion();
							}
							else
							{
								contentVersionObj.unlinkThisVersion(folderId);
							}

						}
						else
						{
							contentVersionObj.unlinkThisVersion(folderId);
						}

					}
					versions.close();
					versions = null;
				}
			}
			catch (DfException e)
			{
				if (versions != null)
				{
					try
					{
						versions.close();
						versions = null;
					}
					catch (DfException e2)
					{
						// If closing fails here, the close error is thrown in place of the
						// original exception.
						throw e2;
					}
				}

				throw e;
			}
			finally
			{
				releaseDfSession(session);
			}
		}

		private void UnlinkAllTranslationsFromFolder(IDfId objId, IDfId folderId) throws DfException
		{
			IDfSession tranSession = null;
			boolean bAbortTransaction = false;

			IDfId transId = null;

			try
			{
				// The translation list is read before the session below is opened.
				IDfList translations = getTranslationFilesList(objId);
				int count = translations.getCount();
				tranSession = getDfSession();

				for (int t = 0; t < count; t++)
				{
					transId = translations.getId(t);
					if (Trace.WCMDELETEOBJECT)
					{
						Trace.println(" translation " + t + " id : " + transId.toString());
					}
					// Each translation gets the full single-folder logic, including the republish
					// when a translation is mirrored and active.
					unlinkAllVersionsFromFolder(transId, folderId);
				}

			}
			catch (DfException e)
			{
				bAbortTransaction = true;
				throw e;

			}
			finally
			{
				releaseDfSession(tranSession);
			}

		}

		/**
		 * Applies the all-folder version cleanup to every translation in turn; it stops at the
		 * first failure, leaving earlier translations already changed.
		 */
		private void unlinkAllTranslationsFromAllFolders(IDfId objId, IDfId folderId)
		  throws DfException
		{
			IDfId transId = null;
			try
			{
				IDfList translations = getTranslationFilesList(objId);
				int count = translations.getCount();

				for (int t = 0; t < count; t++)
				{
					transId = translations.getId(t);
					if (Trace.WCMDELETEOBJECT)
					{
						Trace.println(" translation " + t + " id : " + transId.toString());
					}
					unlinkAllVersionsFromAllFolders(transId);

				}

			}
			catch (DfException e)
			{
				throw e;
			}
		}

		/**
		 * This method deletes all the translation files of the specified object.
		 * 
		 * @param objId     object id of the object to be deleted.
		 * 
		 * @throws DfException
		 */
		private void deleteAllTranslationsFromAllFolders(IDfId objId) throws DfException
		{
			// Deletes every version of each translation in list order; a failure stops the loop,
			// and translations already deleted stay deleted.
			IDfSession tranSession = null;

			boolean bAbortTransaction = false;

			IWcmContent translationObj = null;
			IDfId transId = null;
			try
			{
				tranSession = getDfSession();
				IDfList translations = getTranslationFilesList(objId);
				int count = translations.getCount();

				for (int i = 0; i < count; i++)
				{
					transId = translations.getId(i);

					if (Trace.WCMDELETEOBJECT)
					{
						Trace.println(" translation " + i + " id : " + transId.toString());
					}
					translationObj = (IWcmContent) getWcmAppContext().getObject(transId,
					  IWcmContent.class.getName(), tranSession);
					translationObj.deleteAllVersions();
				}

			}
			catch (DfException e2)
			{
				bAbortTransaction = true;
				throw e2;

			}
			finally
			{
				releaseDfSession(tranSession);
			}

		}

		private void deleteAllVersions(IDfId objId) throws DfException
		{
			// The session is taken before the try block, so the finally block only runs once a
			// session has been obtained.
			IDfSession session = getDfSession();
			try
			{
				IWcmContent contentObj = (IWcmContent) getWcmAppContext().getObject(objId,
				  IWcmContent.class.getName(), session);
				contentObj.deleteAllVersions();
			}
			finally
			{
				releaseDfSession(session);

			}

		}

	}

	/**
	 * Handler class responsible for deleting template Objects
	 */
	private class WcmDeleteContentTemplateService implements IDeleteHandler
	{

		/**
		 * A mirrored template returns at once, without the checks; those are deferred to
		 * deleteObject when all copies are chosen.
		 */
		@Override
    public DeleteOption validateDelete(IDfId objId) throws DfException
		{
			boolean bMirrored = false;

			bMirrored = isMirrored(objId);

			if (bMirrored)
			{
				return DeleteOption.DELETE_MIRRORED;
			}

			checkForDeleteAll(objId);

			return DeleteOption.DELETE_OBJECT;

		}

		@Override
    public DeleteOption validateDeleteVersion(IDfId objId) throws DfException
		{
			// first check if only one version is there

			if (getNumberOfVersions(objId) == 1)
			{
				// A template with only one version cannot have a version deleted.
				throw new WcmServiceException(getServiceResourceBundle(),
				  IWcmServiceException.WCM_DELETE_VERSION_NOT_ALLOWED, null, null, null);
			}

			// Only the availability rule is applied to a version delete.
			checkRulesToDelete(objId);

			return DeleteOption.DELETE_VERSION;
		}

		@Override
    public void deleteObject(IDfId objId, IDfId folderId, DeleteOption deleteCode, boolean bDeleteAll, boolean bDeleteAllTranslations)
		  throws DfException
		{

			IDfSession session = null;

			try
			{
				session = getDfSession();
				// Loaded through getTemplateObject, which gives null for kinds it has no branch
				// for.
				IWcmDoc templateObj = getTemplateObject(session, objId);

				if (deleteCode == null)
				{
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_DELETED_OPTION_NULL);
				}

				if (deleteCode == DeleteOption.DELETE_MIRRORED)
				{
					// Deleting every copy re-runs the association, availability and
					// current-version checks that validateDelete skipped for mirrored templates.
					if (bDeleteAll)
					{
						checkForDeleteAll(objId);
						templateObj.deleteAllVersions();
					}
					else
					{
						// A single-copy delete unlinks every version from folderId only.
						templateObj.unlinkAllVersions(folderId);
					}

				}
				else if (deleteCode == DeleteOption.DELETE_OBJECT)
				{
					// Web HTML templates are loaded again as IWcmWebTemplate so that type's own
					// deleteAllVersions runs instead of the generic one.
					if (templateObj.isWebHtmlTemplate())
					{
						IWcmWebTemplate templateDoc = (IWcmWebTemplate) getWcmAppContext().getObject(
						  templateObj.getObjectId(), IWcmWebTemplate.class.getName(), session);
						templateDoc.deleteAllVersions();
					}
					else
					{
						templateObj.deleteAllVersions();
					}

				}

			}
			catch (DfException e)
			{
				if (Trace.WCMDELETEOBJECT)
				{
					Trace.println(" deleteTemplateObject : " + e.getMessage());
				}
				throw e;
			}
			finally
			{
				releaseDfSession(session);

			}

		}

		@Override
    public void deleteVersion(IDfId objId) throws DfException
		{
			IDfSession session = null;
			try
			{
				session = getDfSession();
				IWcmDoc templateObj = getTemplateObject(session, objId);

				if (templateObj.isWebHtmlTemplate())
				{
					IWcmWebTemplate templateDoc = (IWcmWebTemplate) getWcmAppContext().getObject(
					  templateObj.getObjectId(), IWcmWebTemplate.class.getName(), session);
					// The same web-template switch as in deleteObject, applied to one version.
					templateDoc.deleteThisVersion();
				}
				else
				{
					templateObj.deleteThisVersion();

				}

			}
			catch (DfException e)
			{
				if (Trace.WCMDELETEOBJECT)
				{
					Trace.println(" deleteTemplateObject : " + e.getMessage());
				}
				throw e;
			}
			finally
			{
				releaseDfSession(session);

			}

		}

		/**
		 * Same rule as the content handler: a template is mirrored when it is linked to more than
		 * one folder.
		 */
		private boolean isMirrored(IDfId objId) throws DfException
		{

			boolean bMirrored = false;
			IDfSession session = null;
			try
			{
				session = getDfSession();
				IDfSysObject contentObj = (IDfSysObject) session.getObject(objId);
				int folderCount = contentObj.getFolderIdCount();
				if (folderCount > 1)
				{
					bMirrored = true;
				}
				else
				{
					bMirrored = false;

				}

			}
			finally
			{
				releaseDfSession(session);

			}

			return bMirrored;
		}

		// validity of checks ...
		private void checkForDeleteAll(IDfId objId) throws DfException
		{

			// Checks run in order: content association, then availability, then current version;
			// the first failure throws.
			IDfSession session = null;

			// If this is used by any content throw exception to remove relation.
			checkIfTemplateAsociated(objId);

			// An available template cannot be deleted; see checkRulesToDelete below.
			checkRulesToDelete(objId); // check if available.

			try
			{
				session = getDfSession();
				IWcmDoc templateObj = getTemplateObject(session, objId);

				if (templateObj.isCurrentVersion() == false)
				{
					// A non-current version is refused, so whole-object deletes start from the
					// current version.
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_DELETE_OBJ_IS_NOT_CURRENT,
					  templateObj.getObjectName(), null, null);
				}

			}
			catch (DfException e)
			{
				if (Trace.WCMDELETEOBJECT)
				{
					Trace.println(" deleteTemplateObject : " + e.getMessage());
				}
				throw e;
			}
			finally
			{
				releaseDfSession(session);

			}

		}

		private void checkRulesToDelete(IDfId objId) throws DfException
		{
			// Validation : This cannot be deleted if available.
			IDfSession session = null;

			try
			{
				session = getDfSession();
				// Cast to IWcmContentTemplate to reach isAvailable, whatever the template kind
				// returned.
				IWcmContentTemplate contentTemplateObj = (IWcmContentTemplate) getTemplateObject(
				  session, objId);

				if (contentTemplateObj.isAvailable())
				{
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_DELETE_AVAILABLE_NOT_ALLOWED, null, null, null);
				}

			}
			finally
			{
				releaseDfSession(session);

			}

		}

		private void checkIfTemplateAsociated(IDfId objId) throws DfException
		{
			// Validation : This cannot be deleted if used by content.
			IDfSession session = null;

			try
			{
				session = getDfSession();
				IWcmContentTemplate contentTemplateObj = (IWcmContentTemplate) getTemplateObject(
				  session, objId);

				// Any content id returned means the template is in use, and the delete is refused
				// until that link is removed.
				IDfList list = contentTemplateObj.getUsedByContentIds(null);

				if (list != null && list.getCount() > 0)
				{
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_DELETE_TEMPLATE_ASSOCIATED,
					  contentTemplateObj.getObjectName(), null, null);
				}

			}
			finally
			{
				releaseDfSession(session);

			}

		}

		/**
		 * Maps five template kinds to their types and returns null for any other kind.
		 */
		private IWcmDoc getTemplateObject(IDfSession session, IDfId objId) throws DfException
		{
			IWcmDoc templateObj = null;
			WcmObjectKind objKind = WcmUtil.getObjectKind(getWcmAppContext(), objId);

			if (objKind == WcmObjectKind.CONTENT_TEMPLATE)
			{
				templateObj = (IWcmContentTemplate) getWcmAppContext().getObject(objId,
				  IWcmContentTemplate.class.getName(), session);
			}
			else if (objKind == WcmObjectKind.LAYOUT_TEMPLATE)
			{
				templateObj = (IWcmLayoutTemplate) getWcmAppContext().getObject(objId,
				  IWcmLayoutTemplate.class.getName(), session);
			}
			else if (objKind == WcmObjectKind.PUBLISHING_TEMPLATE)
			{
				templateObj = (IWcmPublishingTemplate) getWcmAppContext().getObject(objId,
				  IWcmPublishingTemplate.class.getName(), session);
			}
			else if (objKind == WcmObjectKind.PREVIEW_TEMPLATE)
			{
				templateObj = (IWcmPreviewTemplate) getWcmAppContext().getObject(objId,
				  IWcmPreviewTemplate.class.getName(), session);
			}
			else if (objKind == WcmObjectKind.RULES_TEMPLATE)
			{
				templateObj = (IWcmRulesTemplate) getWcmAppContext().getObject(objId,
				  IWcmRulesTemplate.class.getName(), session);
			}
			return templateObj;
		}

	}

	/**
	 * Handles the six supporting kinds chosen in getDeleteHandler. Its checks are the current
	 * version, the mirror state and use by parent templates.
	 */
	private class WcmDeleteSupportingTemplateService implements IDeleteHandler
	{

		@Override
    public DeleteOption validateDelete(IDfId objId) throws DfException
		{
			IDfSession session = null;

			try
			{
				session = getDfSession();
				IWcmDoc templateObj = getTemplateObject(session, objId);

				// A non-current version is refused before the mirror test.
				if (templateObj.isCurrentVersion() == false)
				{
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_DELETE_OBJ_IS_NOT_CURRENT,
					  templateObj.getObjectName(), null, null);
				}

				boolean bMirrored = false;

				// A mirrored object returns before the parent-template check, so that check only
				// runs for single-folder objects.
				bMirrored = isMirrored(objId);

				if (bMirrored)
				{
					return DeleteOption.DELETE_MIRRORED;
				}

				// if any template is using this one, throw an exception so the relation gets removed.
				WcmTemplateRelationInfo.List list = WcmRelationUtil.getAllTemplatesParentsInfo(
				  templateObj, false, false);
				if (list != null && list.size() > 0)
				{
					// Any parent template that uses this object blocks the delete, so the relation
					// must be removed first.
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_DELETE_TEMPLATE_ASSOCIATED,
					  templateObj.getObjectName(), null, null);
				}

				return DeleteOption.DELETE_OBJECT;

			}
			catch (DfException e)
			{
				if (Trace.WCMDELETEOBJECT)
				{
					Trace.println(" deleteTemplateObject : " + e.getMessage());
				}
				throw e;
			}
			finally
			{
				releaseDfSession(session);

			}

		}

		@Override
    public DeleteOption validateDeleteVersion(IDfId objId) throws DfException
		{
			// first check if only one version is there

			if (getNumberOfVersions(objId) == 1)
			{
				// Only the version count is checked; no state rules apply to supporting templates.
				throw new WcmServiceException(getServiceResourceBundle(),
				  IWcmServiceException.WCM_DELETE_VERSION_NOT_ALLOWED, null, null, null);
			}

			return DeleteOption.DELETE_VERSION;
		}

		@Override
    public void deleteObject(IDfId objId, IDfId folderId, DeleteOption deleteCode, boolean bDeleteAll, boolean bDeleteAllTranslations)
		  throws DfException
		{

			IDfSession session = null;

			try
			{
				session = getDfSession();
				IWcmDoc templateObj = getTemplateObject(session, objId);

				if (deleteCode == null)
				{
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_DELETED_OPTION_NULL);
				}

				// Dependent objects are notified before any change, as in the content handler.
				findDependantObjectandSendNotification(objId);

				if (deleteCode == DeleteOption.DELETE_MIRRORED)
				{
					if (bDeleteAll)
					{
						// Deleting every copy of a mirrored supporting template runs no further
						// checks here.
						templateObj.deleteAllVersions();
					}
					else
					{
						templateObj.unlinkAllVersions(folderId);
					}

				}
				else if (deleteCode == DeleteOption.DELETE_OBJECT)
				{
					// The option from validateDelete is relied on; other options fall through
					// without action.
					templateObj.deleteAllVersions();
				}

			}
			catch (DfException e)
			{
				if (Trace.WCMDELETEOBJECT)
				{
					Trace.println(" deleteTemplateObject : " + e.getMessage());
				}
				throw e;
			}
			finally
			{
				releaseDfSession(session);

			}

		}

		@Override
    public void deleteVersion(IDfId objId) throws DfException
		{
			IDfSession session = null;
			try
			{
				session = getDfSession();
				IWcmDoc templateObj = getTemplateObject(session, objId);
				// Removes just this version through the loaded template type.
				templateObj.deleteThisVersion();
			}
			catch (DfException e)
			{
				if (Trace.WCMDELETEOBJECT)
				{
					Trace.println(" deleteTemplateObject : " + e.getMessage());
				}
				throw e;
			}
			finally
			{
				releaseDfSession(session);

			}

		}

		/**
		 * Mirrored means linked to more than one folder; one or zero links give false.
		 */
		private boolean isMirrored(IDfId objId) throws DfException
		{

			boolean bMirrored = false;
			IDfSession session = null;
			try
			{
				session = getDfSession();
				IDfSysObject contentObj = (IDfSysObject) session.getObject(objId);
				int folderCount = contentObj.getFolderIdCount();
				if (folderCount > 1)
				{
					bMirrored = true;
				}
				else
				{
					bMirrored = false;

				}

			}
			finally
			{
				releaseDfSession(session);

			}

			return bMirrored;
		}

		/**
		 * Like the content-template lookup, but it also covers folder maps and instructions, so
		 * all six supporting kinds are served.
		 */
		private IWcmDoc getTemplateObject(IDfSession session, IDfId objId) throws DfException
		{
			IWcmDoc templateObj = null;

			Object o = null;
			WcmObjectKind objKind = WcmUtil.getObjectKind(getWcmAppContext(), objId);

			if (objKind == WcmObjectKind.CONTENT_TEMPLATE)
			{
				o = (IWcmContentTemplate) getWcmAppContext().getObject(objId,
				  IWcmContentTemplate.class.getName(), session);
			}
			else if (objKind == WcmObjectKind.LAYOUT_TEMPLATE)
			{
				o = (IWcmLayoutTemplate) getWcmAppContext().getObject(objId,
				  IWcmLayoutTemplate.class.getName(), session);
			}
			else if (objKind == WcmObjectKind.PUBLISHING_TEMPLATE)
			{
				o = (IWcmPublishingTemplate) getWcmAppContext().getObject(objId,
				  IWcmPublishingTemplate.class.getName(), session);
			}
			else if (objKind == WcmObjectKind.WCM_FOLDER_MAP)
			{
				o = (IWcmFolderMap) getWcmAppContext().getObject(objId,
				  IWcmFolderMap.class.getName(), session);
			}
			else if (objKind == WcmObjectKind.PREVIEW_TEMPLATE)
			{
				o = (IWcmPreviewTemplate) getWcmAppContext().getObject(objId,
				  IWcmPreviewTemplate.class.getName(), session);
			}
			else if (objKind == WcmObjectKind.RULES_TEMPLATE)
			{
				o = (IWcmRulesTemplate) getWcmAppContext().getObject(objId,
				  IWcmRulesTemplate.class.getName(), session);
			}
			else if (objKind == WcmObjectKind.WCM_INSTRUCTIONS)
			{
				o = (IWcmInstructions) getWcmAppContext().getObject(objId,
				  IWcmInstructions.class.getName(), session);
			}

			// Stays null when the kind matches no branch, so callers then fail on their first call
			// on it.
			templateObj = (IWcmDoc) o;
			return templateObj;
		}

	}

	/**
	 * Handler class responsible for deleting Folders
	 */
	private class WcmFolderDeleteService implements IDeleteHandler
	{

		/**
		 * Folders: mirrored ones return first; single-folder ones must be empty.
		 */
		@Override
    public DeleteOption validateDelete(IDfId objId) throws DfException
		{
			IDfSession session = null;
			try
			{
				session = getDfSession();
				// The cast throws ClassCastException if the id does not load as an IDfFolder.
				IDfFolder folderObj = (IDfFolder) session.getObject(objId);

				boolean bMirrored = false;
				bMirrored = isMirrored(objId);
				if (bMirrored)
				{
					return DeleteOption.DELETE_MIRRORED;
				}
				// Throws when the folder has contents, so DELETE_OBJECT is only returned for an
				// empty folder.
				canDeleteFolder(objId);

				return DeleteOption.DELETE_OBJECT;

			}
			finally
			{
				releaseDfSession(session);
			}
		}

		@Override
    public DeleteOption validateDeleteVersion(IDfId objId) throws DfException
		{
			// Folders have no version delete; this is always refused.
			throw new WcmServiceException(getServiceResourceBundle(),
			  IWcmServiceException.WCM_DELETE_OPERATION_NOT_SUPPORTED, null, null, null);
		}

		@Override
    public void deleteObject(IDfId objId, IDfId targetId, DeleteOption deleteCode, boolean bDeleteAll, boolean bDeleteAllTranslations)
		  throws DfException
		{
			IDfSession session = null;

			try
			{
				session = getDfSession();
				IDfSysObject sysObj = (IDfSysObject) session.getObject(objId);

				// A mirrored folder with all copies chosen is destroyed only if it is empty;
				// otherwise only the link to targetId is removed.
				if (deleteCode == DeleteOption.DELETE_MIRRORED)
				{
					findDependantObjectandSendNotification(objId);

					if (bDeleteAll)
					{ // delete All, destroy this particular folder.
						// canDeleteFolder either returns true or throws, so destroy runs only for
						// an empty folder.
						if (canDeleteFolder(objId))
						{
							sysObj.destroy();
						}

					}
					else
					{
						// unlink this particular mirror.
						sysObj.unlink(targetId.toString());
						// The save makes the unlink permanent; without it the removed link would
						// not be persisted.
						sysObj.save();
					}
				}
				else if (deleteCode == DeleteOption.DELETE_OBJECT)
				{
					findDependantObjectandSendNotification(objId);

					if (canDeleteFolder(objId))
					{
						sysObj.destroy();
					}
				}
				else
				{
					// Any other option is refused, and its name is put into the error message.
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_INVALID_DELETE_OPTION_FOR_TYPE, deleteCode.toString(),
					  null, null);
				}

			}
			finally
			{
				releaseDfSession(session);
			}

		}

		@Override
    public void deleteVersion(IDfId objId) throws DfException
		{

			throw new WcmServiceException(getServiceResourceBundle(),
			  IWcmServiceException.WCM_DELETE_OPERATION_NOT_SUPPORTED, null, null, null);

		}

		private boolean isMirrored(IDfId objId) throws DfException
		{

			boolean bMirrored = false;
			IDfSession session = null;
			try
			{
				session = getDfSession();
				IDfSysObject contentObj = (IDfSysObject) session.getObject(objId);
				int folderCount = contentObj.getFolderIdCount();
				if (folderCount > 1)
				{
					bMirrored = true;
				}
				else
				{
					bMirrored = false;

				}

			}
			finally
			{
				releaseDfSession(session);

			}

			return bMirrored;
		}

		/**
		 * Reads at most one row of the folder's contents; any row at all means the folder is not
		 * empty.
		 */
		private boolean isFolderEmpty(IDfId objId) throws DfException
		{

			boolean bFolderEmpty = true;
			IDfSession session = null;

			try
			{
				IDfCollection itemsColl = null;
				session = getDfSession();

				IDfFolder folderObj = (IDfFolder) session.getObject(objId);
				itemsColl = folderObj.getContents("r_object_id");

				if (itemsColl.next())
				{
					bFolderEmpty = false;
				}
				itemsColl.close();

			}
			finally
			{
				releaseDfSession(session);

			}

			return bFolderEmpty;

		}

		/**
		 * Never returns false: an empty folder gives true and a non-empty one throws.
		 */
		private boolean canDeleteFolder(IDfId objId) throws DfException
		{
			boolean bDelete = false;
			IDfSession session = null;
			try
			{
				session = getDfSession();
				IDfSysObject sysObj = (IDfSysObject) session.getObject(objId);
				if (!isFolderEmpty(objId))
				{
					// A non-empty channel gets its own error; any other non-empty folder gets the
					// general folder error.
					if (WcmUtil.isChannel(getWcmAppContext(), objId))
					{
						throw new WcmServiceException(getServiceResourceBundle(),
						  IWcmServiceException.WCM_CHANNEL_NOT_EMPTY,
						  sysObj.getObjectName(), null, null);
					}
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_FOLDER_NOT_EMPTY,
					  sysObj.getObjectName(), null, null);
				}
				bDelete = true;
			}
			finally
			{
				releaseDfSession(session);
			}
			return bDelete;
		}

	}

	/**
	 * Handler class responsible for deleting Non Wcm Objects
	 */
	private class NonWcmDocDeleteService implements IDeleteHandler
	{

		/**
		 * The kind is checked again; for anything not NON_WCM_CONTENT, null is returned instead of
		 * an option.
		 */
		@Override
    public DeleteOption validateDelete(IDfId objId) throws DfException
		{
			DeleteOption deleteCode = null;
			WcmObjectKind curKind = WcmUtil.getObjectKind(getWcmAppContext(), objId);

			if (curKind == WcmObjectKind.NON_WCM_CONTENT)
			{
				boolean bMirrored = false;
				bMirrored = isMirrored(objId);

				if (bMirrored)
				{
					deleteCode = DeleteOption.DELETE_MIRRORED;
				}
				else
				{
					deleteCode = DeleteOption.DELETE_OBJECT;
				}

				return deleteCode;

			}
			else
			{
				return null;
			}

		}

		@Override
    public DeleteOption validateDeleteVersion(IDfId objId) throws DfException
		{
			// No checks at all; any version can be removed.
			return DeleteOption.DELETE_VERSION;

		}

		@Override
    public void deleteObject(IDfId objId, IDfId targetId, DeleteOption deleteCode, boolean bDeleteAll, boolean bReserved)
		  throws DfException
		{

			IDfSession session = null;

			try
			{
				session = getDfSession();
				IDfSysObject nonWcmObj = (IDfSysObject) session.getObject(objId);

				if (deleteCode == DeleteOption.DELETE_MIRRORED)
				{
					findDependantObjectandSendNotification(objId);
					if (bDeleteAll)
					{ // delete All
						// Destroys the object, taking every folder link with it.
						nonWcmObj.destroy();
					}
					else
					{ // unlink this particular mirror.
						nonWcmObj.unlink(targetId.toString());
						// Saved so the single unlink is persisted.
						nonWcmObj.save();
					}
				}
				else if (deleteCode == DeleteOption.DELETE_OBJECT)
				{
					findDependantObjectandSendNotification(objId);
					nonWcmObj.destroy();
				}
				else
				{
					// Options other than mirrored or object are refused, and the option is named
					// in the message.
					throw new WcmServiceException(getServiceResourceBundle(),
					  IWcmServiceException.WCM_INVALID_NONWCM_DELETE_OPTION,
					  deleteCode.toString(), null, null);
				}

			}
			finally
			{
				releaseDfSession(session);
			}

		}

		@Override
    public void deleteVersion(IDfId objId) throws DfException
		{
			IDfSession session = null;
			try
			{
				session = getDfSession();
				// Destroys exactly the given version object, loaded as a plain persistent object.
				IDfPersistentObject persistantObj = session.getObject(objId);
				persistantObj.destroy();
			}
			finally
			{
				releaseDfSession(session);

			}

		}

		private boolean isMirrored(IDfId objId) throws DfException
		{

			boolean bMirrored = false;
			IDfSession session = null;
			try
			{
				session = getDfSession();
				IDfSysObject contentObj = (IDfSysObject) session.getObject(objId);
				int folderCount = contentObj.getFolderIdCount();
				if (folderCount > 1)
				{
					bMirrored = true;
				}
				else
				{
					bMirrored = false;

				}

			}
			finally
			{
				releaseDfSession(session);

			}

			return bMirrored;
		}

	}

	/**
	 * Two steps: first test whether this id is dependently linked at all, then fetch every object
	 * that contains it across all relations and notify those.
	 */
	private void findDependantObjectandSendNotification(IDfId objId) throws DfException
	{
		IDfList objIdList = new DfList();
		objIdList.appendId(objId);

		IDfList list = WcmRelationUtil.selectIdsWhichAreDependentlyLinked(this.getWcmAppContext(),
		  objIdList);

		// Nothing is sent unless the dependency query returns at least one id.
		if (list.getCount() > 0)
		{
			IDfList parentList = WcmRelationUtil
			  .getContainedinObjectsIncludingAllRelations(this.getWcmAppContext(), objId.toString());
			if (parentList.getCount() > 0)
			{
				// The action text is read from the service bundle under key 10099 and passed to
				// the notification helper.
				String action = WcmUtil.getBundleString(this.getServiceResourceBundle(),
				  Integer.toString(10099));

				WcmUtil.findAndSendNotificationtoLinkedObject(this.getWcmAppContext(),
				  objId.toString(), action, parentList);
			}
		}
	}

	/**
	 * Queues a notice to every author named in the repeating authors attribute of the content.
	 */
	private void findAuthorsandSendNotification(IDfId objectId) throws DfException
	{

		IDfSession session = null;
		try
		{
			session = getDfSession();
			IWcmAppContext appContext = getWcmAppContext();
			IWcmContent wcmContent = (IWcmContent) appContext.getObject(objectId,
			  IWcmContent.class.getName(), session);

			// The author count comes from the repeating attribute, so the loop index below stays
			// within its values.
			int numAuthors = wcmContent.getValueCount("authors");
			String name = wcmContent.getObjectName();

			String action = WcmUtil.getBundleString(this.getServiceResourceBundle(),
			  Integer.toString(10097));

			String deleteMessage = WcmUtil.getBundleString(this.getServiceResourceBundle(),
			  Integer.toString(10099));

			// The title and the body are built once from NLS templates and reused for every
			// author.
			String NOTICE_NAME = appContext.getWcmNlsString("MSG_NOTIFICATION_TITLE", action, null,
			  null);

			String message = appContext.getWcmNlsString("MSG_NOTIFY_AUTHOR_DELETED", name,
			  deleteMessage, null);

			for (int i = 0; i < numAuthors; i++)
			{
				String author = wcmContent
				  .getRepeatingString("authors", i);
				try
				{
					// One failed queue is only traced, under the monitor-job trace flag, so the
					// remaining authors still get the notice.
					wcmContent.queue(author, NOTICE_NAME, 1, true,
					  null, message);
				}
				catch (DfException e)
				{
					if (Trace.WCMMONITORJOB)
					{
						Trace.println(
						  this
						    .getClass(),
						  "sendExpireNotice: Failed to send the notice to "
						    + author + "because of " + e.toString());
					}
				}
			}
		}
		finally
		{
			// Released after every author has been tried, even if reading the object or its
			// attributes failed.
			this.releaseDfSession(session);
		}

	}

}
