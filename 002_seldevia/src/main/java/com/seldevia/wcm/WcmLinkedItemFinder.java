/*
 * Collects the documents linked to or from a set of parent items so they can be promoted along
 * with them. getLinkIdsToPromote reads the configured dependent link relation types, then queries
 * the parent ids in batches of MAX_ITEM_FOR_ITIRATION. For each batch it runs a linked-parent and
 * a linked-child query when relation types exist, or only an editor-only linked-child query when
 * none are configured. Each returned pair goes through __addValidatedLinkedDocForPromote, which
 * checks the linked document against the base document's lifecycle states and, if it passes,
 * appends a PromoteCandidate to the shared result list. One session from the app context serves
 * every query and is released in the finally block.
 */
package com.seldevia.wcm;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;

import java.util.ArrayList;

/**
 * A helper class to help create reference link ids for promotes.
 *
 */
public class WcmLinkedItemFinder implements IWcmPromoteItem
{

  /**
   * Batch size for the IN list of parent ids; no query built below carries more than this many
   * ids.
   */
  protected static int MAX_ITEM_FOR_ITIRATION = 50;
  protected IWcmAppContext m_appContext = null;
  /**
   * Entries are cast to WcmLifecycleUtil.parentItem and their ids are quoted into the queries, so
   * each entry must be of that type and have a non-null id.
   */
  protected ArrayList m_parents = null;
  /**
   * When null, __addValidatedLinkedDocForPromote counts promotions against a context built from
   * each base document instead.
   */
  protected WcmLifecycleUtil.ContainerContext m_promoteContext = null;
  protected WcmExceptionInfo.List m_errorListToBeAdded = null;

  public WcmLinkedItemFinder(
    IWcmAppContext appContext,
    ArrayList parents,
    WcmLifecycleUtil.ContainerContext promoteContext,
    WcmExceptionInfo.List errorListToBeAdded)
  {
    m_appContext  = appContext;
    m_parents = parents;
    m_promoteContext = promoteContext;
    m_errorListToBeAdded = errorListToBeAdded;
  }

  /**
   * Returns PromoteCandidate entries for the linked documents that pass validation; with an empty
   * parent list no query runs and the returned list is empty.
   */
  public ArrayList getLinkIdsToPromote() throws DfException
  {
    String      qryStr     = null;
    IDfQuery    query      = null;
    IDfCollection collection    = null;
    boolean hasDependentLink = true;


    ArrayList candidateList = new ArrayList();

    IDfSession session = null;

    try{

      session = m_appContext.getSessionManager().getSession(
        m_appContext.getDocbase());
      StringBuffer relationTypeNames = null;

      IWcmConfig config = m_appContext.getConfig(session);

      // first get all the relations types from dependent link configuration
      int count = config.getDependentLinkTypeCount();

      // if its 0 then there are no dependent link types configured.
      if(count <= 0){
        hasDependentLink = false;
      }
      else{
        // build a quoted, comma separated list of the relation type names
        relationTypeNames = 
          new StringBuffer().append("'").append(config.getDependentLinkType(0)).append("'");

        for(int n = 1; n < count; n++)
        {
          String relationName = config.getDependentLinkType(n);
          relationTypeNames.append(",'").append(relationName).append("'");
        }
      }

      // now determine the docs linked to or from the parents,
      // querying at most MAX_ITEM_FOR_ITIRATION parent ids at a time
      int remain = m_parents.size() % MAX_ITEM_FOR_ITIRATION;
      // Ceiling division: for 120 parents, remain is 20 and interations is 2 + 1 = 3, covering
      // indexes 0-49, 50-99 and 100-119; for exactly 100 parents, remain is 0 and two batches run.
      int interations = m_parents.size() / MAX_ITEM_FOR_ITIRATION + (remain>0? 1:0);
    StringBuffer idsClause = null;

      for (int n=0;n<interations;n++)
      {
        int startIndex = n*MAX_ITEM_FOR_ITIRATION;
                idsClause = new StringBuffer().
            append("'").
                append(((WcmLifecycleUtil.parentItem)m_parents.get(
                startIndex))
                        .getId()
                        .getId())
                        .append("'");

        // Stops at the end of the list or at the batch limit, whichever comes first, so the last
        // batch may be shorter.
        for (int i=startIndex+1;
                i < m_parents.size() &&
                i < startIndex + MAX_ITEM_FOR_ITIRATION;
                i++)
        {
                    String idStrBuf =
            ((WcmLifecycleUtil.parentItem)m_parents.get(i))
                        .getId()
                        .getId();
                    idsClause.append(", '").append(idStrBuf).append("'");
        }

        if(hasDependentLink){
          // Here r.parent_id is read as the linked document and d.r_object_id as the base
          // document, the reverse of the linked-child query below; both queries share the same
          // relation type list and id list.
          qryStr = WcmDQLUtil.getDQL("relations.linkedparent", new String[]
           {"distinct r.parent_id, d.r_object_id",
            relationTypeNames.toString(),
            idsClause.toString()});

        query     = new DfQuery();

        query.setDQL(qryStr);

        collection = query.execute(session, IDfQuery.DF_READ_QUERY);

        while(collection.next())
        {
          IDfId linkedDocId = collection.getId("parent_id");
          IDfId id = collection.getId("r_object_id");

          __addValidatedLinkedDocForPromote(m_appContext,
                session,
                id,
                linkedDocId,
                m_promoteContext,
                m_errorListToBeAdded,
                candidateList);

        }
        // Closed before the variable is reused for the next query, so each query's collection is
        // released in turn.
        collection.close();

          qryStr = WcmDQLUtil.getDQL("relations.linkedchild", new String[]
                  {"distinct r.parent_id,  d.r_object_id",
                    relationTypeNames.toString(),
                    idsClause.toString()});
        } else{
          // With no dependent link types configured, only this query runs, with null in place of
          // the relation type list.
          qryStr = WcmDQLUtil.getDQL("relations.linkedchild.editoronly", new String[]
                  {"distinct r.parent_id,  d.r_object_id",
                    null,
                    idsClause.toString()});
        }

        query     = new DfQuery();

        query.setDQL(qryStr);

        collection = query.execute(session, IDfQuery.DF_READ_QUERY);

        while(collection.next())
        {
          IDfId id = collection.getId("parent_id");
          IDfId linkedDocId = collection.getId("r_object_id");

          __addValidatedLinkedDocForPromote(m_appContext,
                session,
                id,
                linkedDocId,
                m_promoteContext,
                m_errorListToBeAdded,
                candidateList);
        }
        collection.close();
      }

    }
    finally{
      m_appContext.getSessionManager().release(session);
    }

    return candidateList;
  }

  protected static void __addValidatedLinkedDocForPromote(IWcmAppContext appContext,
    IDfSession session,
    IDfId baseDocId,
    IDfId linkedDocId,
    WcmLifecycleUtil.ContainerContext promoteContext,
    WcmExceptionInfo.List errorListToBeAdded,
    ArrayList candidateList)
      throws DfException
  {
    // Delegates with a null main page locale.
    __addValidatedLinkedDocForPromote(appContext,
      session,
      baseDocId,
      linkedDocId,
      promoteContext,
      errorListToBeAdded,
      candidateList,
      null);
  }

  protected static void __addValidatedLinkedDocForPromote(IWcmAppContext appContext,
    IDfSession session,
    IDfId baseDocId,
    IDfId linkedDocId,
    WcmLifecycleUtil.ContainerContext promoteContext,
    WcmExceptionInfo.List errorListToBeAdded,
    ArrayList candidateList,
    String mainPageLocale)
      throws DfException
  {
    // The names of the states in the base document's lifecycle policy are gathered from the
    // repeating state_name attribute and passed as an array to the validation.
    ArrayList baseDocPolicyNameList =
      new ArrayList();

    // Fetch the base doc
    IWcmContent baseDocObj = (IWcmContent)appContext.getObject(
      baseDocId, IWcmContent.class.getName(), session);

    // Fetch the policy states on the base doc.
    IDfPersistentObject baseDocPolicyObj = session.getObject(
      baseDocObj.getPolicyId());

    int count2 = baseDocPolicyObj.getValueCount("state_name");

    for (int k = 0; k < count2; k++)
    {
      baseDocPolicyNameList.add(baseDocPolicyObj.getRepeatingString(
        "state_name", k));
    }

    // errorListToBeAdded is handed to the validation; only a linked document that passes becomes a
    // candidate.
    boolean isGoodChild =
    // Check the linked doc against the base doc's lifecycle states
    WcmLifecycleUtil.validateLinkedContentForPromotion(baseDocObj,
      (String[])baseDocPolicyNameList.toArray(
      new String[]
          { }),
      linkedDocId,
      errorListToBeAdded);

    if (isGoodChild)
    {
      WcmLifecycleUtil.InvocationContext  invokeCtx = new WcmLifecycleUtil.InvocationContext();

      // Marks the candidate's invocation as taking place within its parent content.
      invokeCtx.withinParentContent(true);
      int ct;
      // A null context means a single document is being promoted, so a container context is built
      // from the base document for the count.
      if (promoteContext == null)
      {
        // this is for promoting a document
        ContentAsContainerContext   parentPromoteContext = new ContentAsContainerContext();
        parentPromoteContext.ContentAsContainerContext(baseDocObj);

        ct = WcmLifecycleUtil.getCountToPromote(appContext,
          parentPromoteContext,
          linkedDocId);
      }
      else
        ct = WcmLifecycleUtil.getCountToPromote(appContext,
          promoteContext,
          linkedDocId);
      // mainPageLocale and the true flag are passed to PromoteCandidate unchanged; candidateList
      // belongs to the caller and grows across calls.
      candidateList.add(new WcmLifecycleUtil.PromoteCandidate(linkedDocId,
        ct,
        invokeCtx,
        true,
        mainPageLocale));
    }
  }
}
