package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.services.workflow.common.IWorkflowTaskAttachment;
import com.seldevia.services.workflow.inbox.Task;
import com.seldevia.services.workflow.inbox.WorkflowTask;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmLocaleUtil;
import com.seldevia.wcm.services.IWcmChangeSetService;
import com.seldevia.wcm.type.IWcmChangeSet;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.web.formext.docbase.ObjectCacheUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WcmWorkflowTask extends WorkflowTask implements IWcmWorkflowTask {

   private WcmTaskHelper m_helper;
   private IWcmChangeSet m_changeSet;
   private Boolean m_bSelectTranslationRequired;
   private List m_translationTargetFiles; // list of WcmTranslationTargetFile
   private static final String[] TRANSLATION_ACT_PREFIXES = new String[] {
      "trans_internal",
      "trans_external",
      "trans_launch_wf"
   };
   private static final String AUTO_TRANSLATION_ACT_PREFIX = "trans_launch_wf";

   private CommitTranslationHistory m_history;

   public WcmWorkflowTask(IDfId taskIID, IWcmAppContext appContext, boolean fDetails) throws DfException {
      super(taskIID, appContext.getSessionManager(), appContext.getDocbase(), fDetails);
      m_helper = new WcmTaskHelper(this, appContext);
   }

   public WcmWorkflowTask(Task task, IWcmAppContext appContext, boolean fDetails) throws DfException {
      super(task, fDetails);
      m_helper = new WcmTaskHelper(this, appContext);
   }

   public boolean isWcmTask() throws DfException {
      return m_helper.isWcmTask();
   }

   public void addChangeSetFile(IDfId fileIID) throws DfException {
      getChangeSet().addFile(fileIID);
   }

   public void addSupportingFile(IDfId fileIID) throws DfException {
      getChangeSet().addSupportingFile(fileIID);
   }

   public String getChangeSetDescription() throws DfException {
      return getChangeSet().getTitle();
   }

   public String getChangeSetPriority() throws DfException {
      return getChangeSet().getPriority();
   }

   public IDfTime getChangeSetEffectiveDate() throws DfException {
      return getChangeSet().getTime("a_effective_date");
   }

   public IDfList getChangeSetFiles() throws DfException {
      IDfList files = (IDfList) new DfList();
      retrieveChangeSetFilesInfo(getChangeSet(), files, null, null);
      return files;
   }

   public IDfId getChangeSetId() throws DfException {
      // The change set is taken to be the first document of the first attachment; DF_NULLID is
      // returned when there is no attachment or it holds no document.
      IDfId retval = DfId.DF_NULLID;
      IDfList attachments = getAttachments();
      if (attachments.getCount() > 0) {
         IWorkflowTaskAttachment attach = (IWorkflowTaskAttachment)attachments.get(0);
         if (attach.getDocumentCount() > 0) {
            retval = attach.getDocumentId(0);
         }
      }
      return retval;
   }

   public IDfList getSupportingFiles(int context) throws DfException {
      return retrieveChangeSetSupportingFiles(getChangeSet(), context);
   }

   public void removeChangeSetFile(IDfId fileIID) throws DfException {
      getChangeSet().removeFile(fileIID);
   }

   public void removeSupportingFile(IDfId fileIID) throws DfException {
      getChangeSet().removeSupportingFile(fileIID);
   }

   public boolean isSelectTranslationRequired() throws DfException {
      // Computed once and cached for the life of this object; it is always false for a task that
      // is not a WCM task.
      if (m_bSelectTranslationRequired == null) {
         m_bSelectTranslationRequired = Boolean.FALSE;
         if (isWcmTask()) {
            Iterator iter = getForwardActivities().iterator();
            IDfTypedObject act;
            while (iter.hasNext()) {
               act = (IDfTypedObject) iter.next();
               if (isTranslationActivity(act)) {
                  m_bSelectTranslationRequired = Boolean.TRUE;
                  break;
               }
            }
         }
      }
      return m_bSelectTranslationRequired.booleanValue();
   }

   public IDfId getCurrentActivityId() throws DfException {
      return getActivity().getId("r_object_id");
   }

   public String getCurrentActivityName() throws DfException {
      return m_perfImpl.getActNameById(getActivity().getString("r_object_id"));
   }

   public boolean isTranslationActivity(IDfId actId) throws DfException {
      IDfTypedObject act = (IDfTypedObject)m_perfImpl.getActById(actId.toString());
      return isTranslationActivity(act);
   }

   public boolean isAutoTranslationActivity(IDfId actId) throws DfException {
      IDfTypedObject act = (IDfTypedObject)m_perfImpl.getActById(actId.toString());
      return isAutoTranslationActivity(act);
   }

   protected boolean isTranslationActivity(IDfTypedObject activity) throws DfException {
      boolean retval = false;
      String subject = activity.getString("subject");
      if (subject != null && subject.length() > 0) {
         for (int i = 0; i < TRANSLATION_ACT_PREFIXES.length; i++) {
            // Prefix match on the subject. "trans_launch_wf" is in this list too, so every auto
            // translation activity also counts as a translation activity.
            if (subject.startsWith(TRANSLATION_ACT_PREFIXES[i])) {
               retval = true;
               break;
            }
         }
      }
      return retval;
   }

   protected boolean isAutoTranslationActivity(IDfTypedObject activity) throws DfException {
      boolean retval = false;
      String subject = activity.getString("subject");
      if (subject != null && subject.length() > 0 && subject.startsWith(AUTO_TRANSLATION_ACT_PREFIX)) {
         retval = true;
      }
      return retval;
   }

   public IDfList getTranslationTargetFilesInfo() throws DfException {

      // retrieve all files that are part of the change set
      List files = new LinkedList();
      retrieveChangeSetFilesInfo(getChangeSet(), null, files, "object_name");

      // iterate over the files returned
      String defaultLocaleCode = WcmLocaleUtil.getDefaultLocaleCode(m_helper.getAppContext());
      // Initial capacity equals the file count with load factor 1.0, so the map never rehashes.
      // Entries come out in hash order, not name order.
      Map map = new HashMap(files.size(), 1.0F);
      Iterator iter = files.iterator();
      while (iter.hasNext()) {
         IDfTypedObject tobj = (IDfTypedObject)iter.next();
         String object_name = tobj.getString("object_name");

         //
         // find the WcmTranslationTargetFileInfo object for the file
         //

         WcmTranslationTargetFileInfo tfile =
            (WcmTranslationTargetFileInfo)map.get(object_name);
         if (tfile == null) {
            // create a WcmTranslationTargetFileInfo object and map it to the
            // file name
            tfile = new WcmTranslationTargetFileInfo(object_name);
            map.put(object_name, tfile);
         }

         //
         // add another locale for the file
         //

         String language_code = tobj.getString("language_code");
         if (language_code != null && language_code.length() > 0) {
            tfile.addAvailableLocale(language_code);
         }
         else {
            // A file with no language code counts as the default locale. If that is empty too, the
            // file keeps its entry with no locale added.
            if (defaultLocaleCode != null && defaultLocaleCode.length() > 0) {
               tfile.addAvailableLocale(defaultLocaleCode);
            }
         }
      }

      //
      // arrange the WcmTranslationTargetFileInfo objects into a list
      //

      IDfList dflist = new DfList(1024, map.size());
      Iterator entries = map.entrySet().iterator();
      while (entries.hasNext()) {
         Map.Entry entry = (Map.Entry)entries.next();
         dflist.append(entry.getValue());
      }

      return dflist;
   }

   public void setBaseTranslationLocales(IDfList list) throws DfException {

      // check if translation file selection is required
      if (!isSelectTranslationRequired()) {
         // Selecting base locales is only allowed on tasks that have a translation activity ahead.
         throw new RuntimeException(
            "Task is does not require translation selection.");
      }

      //
      // store list of translation files
      //

      if (list == null) {
         // A null list clears the selection; a later commit then returns without creating
         // translations.
         m_translationTargetFiles = null;
      }
      else {
         int size = list.getCount();
         m_translationTargetFiles = new ArrayList(size);
         for (int i = 0; i < size; i++) {
            IWcmTranslationTargetFile tfile =
               (IWcmTranslationTargetFile) list.get(i);
            m_translationTargetFiles.add(new WcmTranslationTargetFile(tfile));
         }
      }
   }

   public void acquire() throws DfException {
      // The base acquire runs first; post-checkin work is done only for WCM tasks.
      super.acquire();
      if(isWcmTask()) {
         performPostCheckin();
      }
   }

   protected void performPostCheckin() throws DfException {
      // Check if this task is involved in post checkin
      IWcmChangeSet cs = getChangeSet();
      int count = cs.getValueCount("post_translation_ids");
      if (count > 0)
      {
         IWcmAppContext context = getAppContext();
         IDfSessionManager smgr = getSessionManager();
         IDfSession dfsession = smgr.getSession(context.getDocbase());
         try {
            while (count > 0) {
               // Always reads and removes index 0 and then recounts, so the loop drains the
               // repeating attribute. If a post-checkin throws, that id and all later ones stay,
               // and the change set is not saved.
               IDfId docId = cs.getRepeatingId("post_translation_ids", 0);
               IWcmContent contentObj = (IWcmContent) context.getObject(docId, dfsession);
               contentObj.performPostCheckin();
               cs.remove("post_translation_ids", 0);
               count = cs.getValueCount("post_translation_ids");
            }
            cs.save();
         } finally {
            smgr.release(dfsession);
         }
      }
   }

   protected List getSetBaseTranslationLocales() {
      return m_translationTargetFiles;
   }

   public IDfList getBaseTranslationLocales() throws DfException {

      // check the list of translation files
      List translationLocales = getSetBaseTranslationLocales();
      // An empty DfList is returned, never null.
      if (translationLocales == null || translationLocales.size() == 0) {
         return new DfList(1024, 0);
      }

      DfList dflist = new DfList(1024, translationLocales.size());
      Iterator iter = translationLocales.iterator();
      while (iter.hasNext()) {
         dflist.append(new WcmTranslationTargetFile(
            (IWcmTranslationTargetFile) iter.next()));
      }

      return dflist;
   }

   //
   // protected operations
   //

   protected IWcmChangeSet getChangeSet() throws DfException {
      if (m_changeSet == null) {
         IWcmAppContext context = getAppContext();
         IDfSessionManager smgr = getSessionManager();
         IDfSession dfsession = smgr.getSession(context.getDocbase());
         try {
            // The session used to load the change set is released right after, so the change set
            // is given the session manager and cached for later calls.
            IWcmChangeSet cs = (IWcmChangeSet) context.getObject(getChangeSetId(), IWcmChangeSet.class.getName(), dfsession);
            cs.setSessionManager(smgr);
            m_changeSet = cs;
         }
         finally {
            smgr.release(dfsession);
         }
      }
      return m_changeSet;
   }

   protected IWcmAppContext getAppContext() {
      return m_helper.getAppContext();
   }

   private void retrieveChangeSetFilesInfo(
      IWcmChangeSet changeset, IDfList ids, List tobjs, String attrs)
   throws DfException {

      // retrieve supporting folder
      IDfFolder suppFol = changeset.getSupportingDocFolderObject();
      String supFolderId = (suppFol != null) ? suppFol.getObjectId().toString() : "";

      // fetch the default locale code
      String defaultLocaleCode = WcmLocaleUtil.getDefaultLocaleCode(m_helper.getAppContext());

      // get the language code for the current activity
      String languageCode = m_helper.getChangeSetContentsLanguageCode(getActivity());
      // An empty activity language code is treated like null, which turns off the language filter
      // so files of every language are returned.
      languageCode = (languageCode != null && languageCode.length() == 0) ? null : languageCode;

      // iterate over files of the change set
      IDfCollection coll = null;
      try {
         String attributes = "r_object_id,language_code";
         // Extra attributes are appended to the ones always selected, e.g. "object_name" gives
         // "r_object_id,language_code,object_name".
         attributes = (attrs != null && attrs.length() > 0) ? attributes+','+attrs : attributes;
         coll = changeset.getContents(attributes);
         while (coll.next()) {
            // skip supporting folder
            IDfId id = coll.getId("r_object_id");
            // The supporting folder is among the change set contents and is not itself a file.
            if (id.toString().equals(supFolderId)) {
               continue;
            }

            // find out if the file is in the context of the current activity
            // must have same language
            String langCode;
            // A file with an empty language code is compared as the default locale. langCode is
            // assigned inside the condition and read only when a filter language is set.
            if (languageCode != null
               && !languageCode.equals(
                  (langCode = coll.getString("language_code")).length() == 0 ? defaultLocaleCode : langCode)) {
               continue;
            }

            // append the id of the file
            if (ids != null) {
               ids.append(id);
            }

            // append the file's typed object
            if (tobjs != null) {
               tobjs.add(coll.getTypedObject());
            }
         }
      }
      finally {
         if (coll != null) {
            try {
               // A failure to close is swallowed so it cannot replace an exception thrown from the
               // loop.
               coll.close();
            }
            catch (DfException ignore) {}
         }
      }
   }

   private IDfList retrieveChangeSetSupportingFiles(IWcmChangeSet changeset, int context)
   throws DfException {

      // retrieve supporting folder
      IDfFolder folder = changeset.getSupportingDocFolderObject();
      if (folder == null) {
         return new DfList(1024, 0);
      }

      // iterate over files of the change set
      IDfCollection coll = null;
      IDfList list = (IDfList) new DfList();
      try {
         String qryStr = null;
         // A context of 0 selects the "wp" query; any other value selects "nonwp".
         if (context == 0) {
            qryStr = WcmDQLUtil.getDQL("changeset.supportingfiles.wp",
                                       new String[]{"r_object_id", folder.getString("r_object_id") });
         } else {
            qryStr = WcmDQLUtil.getDQL("changeset.supportingfiles.nonwp",
                                       new String[]{"r_object_id", folder.getString("r_object_id") });
         }
         IDfQuery qry = new DfQuery();
         qry.setDQL(qryStr);
         coll = qry.execute(changeset.getSession(), 1);
         while (coll.next()) {
            IDfId id = coll.getId("r_object_id");
            list.append(id);
         }
         return list;
      }
      finally {
         if (coll != null) {
            try {
               coll.close();
            }
            catch (DfException ignore) {}
         }
      }
   }

   protected void setCommitTranslationHistory(CommitTranslationHistory history) {
      m_history = history;
   }

   protected CommitTranslationHistory getCommitTranslationHistory() {
      return m_history;
   }

   public void completeTask() throws DfException {
      // bError stays true unless super.completeTask returns normally, so any exception, checked or
      // not, undoes the commit. The history is then cleared so a later undo cannot destroy the
      // same objects twice.
      boolean bError = true;
      try {

         // if no sign-off required, trigger the translation
         if (!isSignOffRequired() && isSelectTranslationRequired()) {
            commitBaseTranslationLocaleSelection();
         }
         super.completeTask();
         bError = false;
      }
      finally {
         if (bError) {
            undoCommitBaseTranslationLocaleSelection();
            setCommitTranslationHistory(null);
         }
      }
   }

   private void triggerCommitTranslation() throws DfException {

      // trigger the commit translation
      if (isSelectTranslationRequired()) {
         commitBaseTranslationLocaleSelection();
      }
   }

   protected void commitSignOffPassword(IDfSession dfsession) throws DfException {
      super.commitSignOffPassword(dfsession);

      // trigger the commit translation
      if (isSelectTranslationRequired()) {
         commitBaseTranslationLocaleSelection();
      }
   }

   protected void commitBaseTranslationLocaleSelection()
   throws DfException {

      ArrayList autoChangeSetList = new ArrayList();
      ArrayList changeSetList = new ArrayList();

      // check if file selection required
      if (isSelectTranslationRequired()) {

         // object containing history of actions
         CommitTranslationHistory history = new CommitTranslationHistory();
         // The history is set before the empty-selection return, so an undo after an empty commit
         // finds empty sets and destroys nothing.
         setCommitTranslationHistory(history);

         // check the list of translation files
         List targetFiles = getSetBaseTranslationLocales();
         if (targetFiles == null || targetFiles.isEmpty()) {
            return;
         }

         // get mapping of file name to locale to file id
         Map changeSetFilesLookup = getChangeSetFilesByNameLookup();

         // get the application context
         IWcmAppContext context = getAppContext();

         // get the master change set
         IWcmChangeSet changeSet =  getChangeSet();

         // connect with the docbase
         IDfSession dfsession = context.getSessionManager().getSession(
            context.getDocbase());

         // wrap all of the updates in a try/finally statement
         // to guarantee releasing the session
         try {

            // remove any information from the change set if exists
            changeSet.removeAll("translation_ids");

            // get the translation activities
            Set translationActs = getNextTranslationActs();

            //
            // wrap all of the operations in a try/catch statement so
            // that if an exception occurs, the change set is reverted
            //

            try {

               // iterate over the translation tasks
               Iterator transAct = translationActs.iterator();
               while (transAct.hasNext()) {
                  IDfTypedObject actObj = (IDfTypedObject)transAct.next();

                  // determine the target locale and if this is an auto translation activity
                  String locale = getTranslationTaskTargetLocale(actObj);
                  boolean isAutoAct = isAutoTranslationActivity(actObj);

                  IWcmChangeSet autoTransChangeSet = null;

                  //
                  // create the change set that will be used for subworkflow task -
                  // it is hidden before the translation has been obtained
                  //

                  if(isAutoAct) {
                     // Cleared for each auto activity, so each sub change set gets only the
                     // translations made for its own locale. changeSetList, by contrast, collects
                     // entries across all non-auto activities.
                     autoChangeSetList.clear();
                     autoTransChangeSet = createChangeSetForAutoTransTask(actObj);
                     history.addSubTransChangeSet(autoTransChangeSet.getObjectId());
                  }
                  
                  // iterate over the selected target files
                  // for each file with a selected base locale, make
                  // a new translation
                  Iterator files = targetFiles.iterator();
                  while (files.hasNext()) {

                     //
                     // for the file, create the translation
                     //

                     IWcmTranslationTargetFile tfile =
                        (IWcmTranslationTargetFile) files.next();

                     // get the base locale for the translation file
                     String fileBaseLocale = tfile.getBaseLocale();

                     // just skip file if not selected
                     if(fileBaseLocale == null || fileBaseLocale.length() == 0) {
                        continue;
                     }

                     // get the object id of the file based on file name and locale
                     Map innerMap = (Map)changeSetFilesLookup.get(tfile.getFileName());
                     IDfId fileId = (IDfId)innerMap.get(fileBaseLocale);

                     // get a content object
                     IWcmContent contentFile =
                        (IWcmContent) context.getObject(
                            fileId, IWcmContent.class.getName(), dfsession);

                     // create a translation
                     IDfId newId = null;
                     try {
                        newId = contentFile.addTranslation(locale, (String) null);
                     }
                     catch (IOException ignore) {
                        // This is a RuntimeException, so the DfException catch below does not
                        // revert the master change set; the undo in completeTask's finally block
                        // still runs, because bError stays true.
                        throw new UndeclaredCheckedException(ignore);
                     }

                     //
                     // keep track of whether a new file version was created
                     // by the addTranslation call or whether an entire
                     // copy was made
                     //

                     // check for equality between the chronicle ids
                     IWcmContent object = (IWcmContent)ObjectCacheUtil.getObject(dfsession, newId.toString());
                     String newChronId = object.getChronicleId().toString();
                     // The same chronicle id means addTranslation made a new version of the base
                     // file; a different one means a separate copy. Undo destroys both kinds.
                     if (contentFile.getChronicleId().toString().equals(newChronId)) {
                        history.addVersionedFile(newId);
                     }
                     else {
                        history.addCopiedFile(newId);
                     }

                     // the translation ids hold chronicle ids rather than object ids
                     IDfId newChronIdObj = new DfId(newChronId);

                     //
                     // check if this is an automatic translation activity, if so,
                     // put the newly created translation into its own change set
                     //

                     if (isAutoAct) {
                        // Auto translations go only into the sub change set, never into the master
                        // change set.
                        autoChangeSetList.add(newChronIdObj);
                        history.addTranslationId(newId);
                        autoTransChangeSet.addFile(newId);
                     }
                     else {
                        // add the newly added translation document to the master
                        // change set's list of translation ids. this list will
                        // be committed back into the master change set once the
                        // loop has completed
                        changeSetList.add(newChronIdObj);
                        history.addTranslationId(newId);
                        // The file is added to the master change set at once, but its translation
                        // id is appended only after the loop.
                        changeSet.addFile(newId);
                     }
                  }

                  // add the newly added translation documents to the 
                  // auto translation task change set as well as specifying
                  // the change set is of subworkflow type
                  if (isAutoAct) {
                     for (int i = 0; i < autoChangeSetList.size(); i++) {
                        autoTransChangeSet.appendId(
                           "translation_ids", (IDfId)autoChangeSetList.get(i));
                     }
                     autoTransChangeSet.setWorkflowFlag(true);
                     autoTransChangeSet.save();
                  }
               }
            }

            // roll back the operation on error
            catch (DfException e) {
               // Revert drops the unsaved changes to the master change set, including the
               // translation_ids removal and any added files. Sub change sets already saved are
               // not touched here; they stay recorded in the history for undo. A failed revert is
               // only printed, so the original exception is the one rethrown.
               try { changeSet.revert(); } catch (DfException toughluck) {
                  toughluck.printStackTrace();
               }               
               throw e;
            }

            // add all new translation ids to the change set
            for (int i = 0; i < changeSetList.size(); i++) {
               changeSet.appendId(
                  "translation_ids", (IDfId)changeSetList.get(i));
            }
            changeSet.save();
         }

         //
         // always release the session to the pool
         //

         finally {
            // The session is returned to the pool whether the commit succeeds or fails.
            if (dfsession != null) {
               context.getSessionManager().release(dfsession);
            }
         }
      }
   }

   private Map getChangeSetFilesByNameLookup() throws DfException {

      // retrieve all files that are part of the change set
      List objs = new LinkedList();
      retrieveChangeSetFilesInfo(getChangeSet(), null, objs, "object_name");

      // iterate over the files returned
      String defaultLocaleCode = WcmLocaleUtil.getDefaultLocaleCode(m_helper.getAppContext());
      Map map = new HashMap(objs.size(), 1.0F);
      Iterator files = objs.iterator();
      while (files.hasNext()) {
         IDfTypedObject file = (IDfTypedObject)files.next();

         // an empty language code stands for the default locale
         String name = file.getString("object_name");
         String languageCode = file.getString("language_code");
         // An empty language code maps to the default locale, matching the filter in
         // retrieveChangeSetFilesInfo.
         languageCode = languageCode.length() == 0 ? defaultLocaleCode : languageCode;
         IDfId id = file.getId("r_object_id");

         // put the id into the map
         Map innerMap = (Map)map.get(name);
         if (innerMap == null) {
            innerMap = new HashMap(3, 1.0F);
            map.put(name, innerMap);
         }
         // Keyed by file name and then locale; two files with the same name and locale leave only
         // the later id.
         innerMap.put(languageCode, id);
      }

      return map;
   }
   private Set getNextTranslationActs() throws DfException {

      // for manual transition, use the selected next activities;
      // otherwise add forward and reject activities, so translation
      // activities defined on the reject path are picked up as well

      if(isManualTransition()) {
         // With manual transition only the selected next activities count; otherwise forward and
         // reject activities are combined.
         return getTranslationAct(getNextActivityObjects());
      }

      //
      // combine forward and reject activity sets
      //

      Set activities = new HashSet(5, 1.0F);
      activities.addAll(getTranslationAct(getForwardActivities()));
      activities.addAll(getTranslationAct(getRejectActivities()));

      // return both sets
      return activities;
   }

   /**
    * @return the objects of the next activities (only relevant for manual transition)
    */
   private List getNextActivityObjects() throws DfException {

      // get the next activity ids
      List nextIds = getNextActivities();
      // Returns null rather than an empty list; getTranslationAct treats both the same.
      if (nextIds == null || nextIds.isEmpty()) {
         return null;
      }

      // get the next activity objects
      List actObjs = new ArrayList(nextIds.size());
      Iterator iter = nextIds.iterator();
      while (iter.hasNext()) {
         String actId = (String)iter.next();
         IDfTypedObject actObj = (IDfTypedObject)m_perfImpl.getActById(actId);
         actObjs.add(actObj);
      }

      // return the activities
      return actObjs;
   }

   private Set getTranslationAct(List activities) throws DfException {

      //
      // select the translation activities from the given set
      // of activities
      //

      if (activities == null || activities.isEmpty()) {
         // The shared empty set is immutable, so callers must not add to the returned set.
         return Collections.EMPTY_SET;
      }

      // create a set for the results
      Set set = new HashSet(activities.size(), 1.0F);

      // iterate over the activities, pick out the ones
      // that are translation activities
      Iterator iter = activities.iterator();
      while (iter.hasNext()) {
         IDfTypedObject act = (IDfTypedObject)iter.next();
         if (isTranslationActivity(act)) {
            set.add(act);
         }
      }

      return set;
   }

   private IWcmChangeSet createChangeSetForAutoTransTask(IDfTypedObject act)
   throws DfException {

      IWcmAppContext appContext = getAppContext();
      IDfSession session = null;
      IWcmChangeSet autoTransChangeSet = null;
      try {
         session = appContext.getSessionManager().getSession(appContext.getDocbase());

         // create the change set name - "<change set name> - <locale> (<time>)"
         String targetLocale = getTranslationTaskTargetLocale(act);
         String localeDisplayName = WcmLocaleUtil.getLocaleDisplayName(appContext, targetLocale, false);
         // The date and time use the default locale's format.
         DateFormat formatter = DateFormat.getDateTimeInstance();
         String dateTime = formatter.format(new Date());
         StringBuffer sb = new StringBuffer(128);
         sb.append(getChangeSet().getObjectName());
         sb.append(" - ");
         sb.append(localeDisplayName);
         sb.append(" (");
         sb.append(dateTime);
         sb.append(")");

         //
         // create a change set for the translation task
         //

         String autoChangeSetName = sb.toString();
         IWcmChangeSetService changeSetService = (IWcmChangeSetService) 
            appContext.getService(IWcmChangeSetService.class.getName());
         IDfId autoTransIdObj = changeSetService.createChangeSet(autoChangeSetName, true);
         autoTransChangeSet = (IWcmChangeSet)appContext.getObject(autoTransIdObj, IWcmChangeSet.class.getName(), session);

         // copy title and priority from the master change set
         autoTransChangeSet.setTitle(getChangeSetDescription());
         autoTransChangeSet.setPriority(getChangeSetPriority());

         // store the activity id as the subject
         autoTransChangeSet.setSubject(act.getString("r_object_id"));

         // tie the auto change set to the master change set
         autoTransChangeSet.link(getChangeSet().getObjectId().getId());
         autoTransChangeSet.setHidden(true);
         autoTransChangeSet.save();
      }
      finally {
         if (session != null) {
            // Released in finally so the session is returned even when creating or saving the
            // change set fails.
            appContext.getSessionManager().release(session);
         }
      }
      return autoTransChangeSet;
   }

   private String getTranslationTaskTargetLocale(IDfTypedObject actObj) throws DfException {

      //
      // map the subject line of the activity to its locale representation
      //

      String subject = actObj.getString("subject");
      String locale = m_helper.getLocaleCode(subject);

      return locale;
   }

   protected void undoCommitBaseTranslationLocaleSelection() {

      //
      // destroy all files copied or created as a result of
      // the commit process as well as removing the
      // translation ids from the change set
      //

      CommitTranslationHistory history = getCommitTranslationHistory();
      // Null means no commit was attempted since the history was last cleared, so there is nothing
      // to undo.
      if (history == null) {
         return;
      }

      // get the application context
      IWcmAppContext context = getAppContext();

      // get a session for the destroys
      IDfSession dfsession = null;
      try {
         dfsession = context.getSessionManager().getSession(context.getDocbase());

         // destroy all copied files
         Iterator files = history.copiedFiles();
         while (files.hasNext()) {
            // Each destroy has its own try, so one failure does not stop the remaining clean-up;
            // failures are only printed.
            try {
               IDfId id = (IDfId)files.next();
               IWcmContent file =
                  (IWcmContent)context.getObject(id, IWcmContent.class.getName(), dfsession);
               file.destroy();
            }
            catch (DfException e) {
               e.printStackTrace();
            }
         }

         // destroy all versioned files
         files = history.versionedFiles();
         while (files.hasNext()) {
            try {
               IDfId id = (IDfId)files.next();
               IWcmContent file =
                  (IWcmContent)context.getObject(id, IWcmContent.class.getName(), dfsession);
               file.destroy();
            }
            catch (DfException e) {
               e.printStackTrace();
            }
         }

         // remove the translation ids from the change set
         try {
            IWcmChangeSet changeSet = getChangeSet();
            Iterator files2 = history.translationIds();
            while (files2.hasNext()) {
               try {
                  IDfId id = (IDfId)files2.next();
                  // -1 means the id is not in translation_ids, and the removal is skipped.
                  int index = changeSet.findId("translation_ids", id);
                  if (index != -1) {
                     changeSet.remove("translation_ids", index);
                  }
               }
               catch (DfException e) {
                  e.printStackTrace();
               }
            }
            // Saved even when some removals failed, keeping whatever removals did succeed.
            changeSet.save();
         }
         catch (DfException e) {
            e.printStackTrace();
         }

         // destroy all the sub workflow change sets
         Iterator subChangeSet = history.subTransChangeSet();
         while (subChangeSet.hasNext()) {
            try {
               IDfId id = (IDfId)subChangeSet.next();
               IWcmChangeSet cs =
                  (IWcmChangeSet)context.getObject(id, IWcmChangeSet.class.getName(), dfsession);
               cs.destroy();
            }
            catch (DfException e) {
               e.printStackTrace();
            }
         }
      }
      catch (DfException e) {
         e.printStackTrace();
      }
      finally {
         if (dfsession != null) {
            context.getSessionManager().release(dfsession);
         }
      }
   }


   /**
    * Records every object a commit created so the undo can destroy it. Sets keep each id once, and
    * the returned iterators are read-only, so their remove throws UnsupportedOperationException.
    */
   protected static class CommitTranslationHistory {

      // instance data
      private Set m_subTransChangeSet = new HashSet(5, 1.0F);
      private Set m_copiedFiles = new HashSet(5, 1.0F);
      private Set m_versionedFiles = new HashSet(5, 1.0F);
      private Set m_translationIds = new HashSet(5, 1.0F);

      // accessors
      public boolean addSubTransChangeSet(IDfId id) {
         return m_subTransChangeSet.add(id);
      }
      public Iterator subTransChangeSet() {
         return Collections.unmodifiableSet(m_subTransChangeSet).iterator();
      }
      public boolean addCopiedFile(IDfId id) {
         return m_copiedFiles.add(id);
      }
      public Iterator copiedFiles() {
         return Collections.unmodifiableSet(m_copiedFiles).iterator();
      }
      public boolean addTranslationId(IDfId id) {
         return m_translationIds.add(id);
      }
      public Iterator translationIds() {
         return Collections.unmodifiableSet(m_translationIds).iterator();
      }
      public boolean addVersionedFile(IDfId id) {
         return m_versionedFiles.add(id);
      }
      public Iterator versionedFiles() {
         return Collections.unmodifiableSet(m_versionedFiles).iterator();
      }

   } // END CommitTranslationHistory

   /**
    * Carries a checked exception through methods that only declare DfException; message, toString
    * and stack traces all come from the wrapped throwable, so logs show the cause rather than the
    * wrapper.
    */
   private static class UndeclaredCheckedException extends RuntimeException {

      private final Throwable m_throwable;

      public UndeclaredCheckedException(Throwable t) {
         // A null cause is rejected at once, because every other method dereferences m_throwable.
         if (t == null) {
            throw new NullPointerException();
         }
         m_throwable = t;
      }

      public Throwable fillInStackTrace() {
         // Throwable's constructor calls fillInStackTrace before m_throwable is assigned, so the
         // field is still null during that first call and the default trace is taken.
         if (m_throwable == null) {
            return super.fillInStackTrace();
         }
         return m_throwable.fillInStackTrace();
      }

      public String toString() {
         return m_throwable.toString();
      }

      public void printStackTrace(PrintStream s) {
         m_throwable.printStackTrace(s);
      }

      public String getMessage() {
         return m_throwable.getMessage();
      }

      public void printStackTrace(PrintWriter s) {
         m_throwable.printStackTrace(s);
      }

      public String getLocalizedMessage() {
         return m_throwable.getLocalizedMessage();
      }

      public void printStackTrace() {
         m_throwable.printStackTrace();
      }

   } // END UndeclaredCheckedException

} // END public class WcmWorkflowTask
