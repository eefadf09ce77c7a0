/*
 * Shared lifecycle helpers for promoting content. The code computes how many steps a child must be
 * promoted to reach its container's next state, and collects linked items to promote level by
 * level. It also compares two lifecycles' state-name lists, finds the lifecycles that apply to a
 * type, checks a policy's state order, and promotes arrays of PromoteCandidate in repeated
 * WcmBatchPromoter passes. In those passes only the first pass validates, and ids that already
 * failed are skipped. Each method that opens a session from the app context releases it in a
 * finally block.
 */
package com.seldevia.wcm;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.pb.WcmPageBuilderLinkedItemFinder;
import com.seldevia.wcm.pb.WcmPageBuilderUtil;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmTypedObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/*
 * Class for any utils that need related to lifecycle and used 
 * in more than one class
 */

public class WcmLifecycleUtil 
{

    /**
     * Supplies a container's lifecycle view, meaning its current and next state and its state
     * names. It also carries two flags that getCountToPromote resets and then sets for each child
     * it evaluates.
     */
    public abstract static class ContainerContext 
    {
        public void setIsChildPromotedToApproved(boolean flag)
        {
            m_isChildPromotedToApproved = flag;
        }

        public boolean getIsChildPromotedToApproved()
        {
            return m_isChildPromotedToApproved;
        }

        public void setIsParentPromotedToApproved(boolean flag)
        {
            m_isParentPromotedToApproved = flag;
        }

        public boolean getIsParentPromotedToApproved()
        {
            return m_isParentPromotedToApproved;
        }
        /**
         * Subclasses answer these from the container's own lifecycle; none of them is called in
         * this class.
         */
        public abstract String getCurrentState() throws DfException;

        public abstract String getNextState() throws DfException;

        public abstract int getStateIndex(String stateName) throws DfException;

        public abstract String getState(int index) throws DfException;

        public abstract String[] getPolicyNameList() throws DfException;

        /**
         * Both flags start false and are only changed through the setters. getCountToPromote
         * clears them at its start, so after a call they describe only that call.
         */
        private boolean m_isChildPromotedToApproved = false;
        private boolean m_isParentPromotedToApproved = false;
    }

    /**
     * A fixed set of shared instances with a private constructor, so callers compare results with
     * == (as validateLinkedContentForPromotion does) and toString gives the description text.
     */
    public static class Compatibility 
    {
        private String m_info = null;

        private Compatibility()
        {
        }
        private Compatibility(String info)
        {
            m_info = info;
        }

        public String toString()
        {
            return m_info;
        }

        /**
         * Returned when every parent state appears, in order, within a longer child state list.
         */
        public static final Compatibility PARENT_IS_SUBSET_OF_CHILD =
            new Compatibility("Parent's lifecycle is subset of child's");

        public static final Compatibility PARENT_IS_SAME_AS_CHILD =
            new Compatibility("Parent's lifecycle is the same as child's");

        public static final Compatibility PARENT_IS_SUPERSET_OF_CHILD =
            new Compatibility("Parent's lifecycle is superset of child's");

        public static final Compatibility PARENT_IS_NOT_COMPATIBLE =
            new Compatibility("Parent's lifecycle is NOT compatible with child's");
    }

    /**
     *  help class to assist checking context within which lifecycle action is invoked
     */
    public static class InvocationContext
    {
        //default
        public InvocationContext()
        {
        }

        //copy-constructor
        public InvocationContext(InvocationContext original)
        {
            // Copies the bit mask, so later changes to either context do not affect the other.
            m_context = original.m_context;
        }

        /**
         * Sets or clears one bit and leaves the other flags as they were.
         */
        public void withinChangeSet(boolean flag)
        {
            if(flag)
                m_context |= LIFECYCLE_ACTION_WITHIN_CHANGESET;
            else
                m_context &= ~LIFECYCLE_ACTION_WITHIN_CHANGESET;
        }

        public boolean isWithinChangeSet()
        {
            // Tests the single changeset bit, so the result holds no matter which other bits are
            // set.
            return( (m_context & LIFECYCLE_ACTION_WITHIN_CHANGESET) == LIFECYCLE_ACTION_WITHIN_CHANGESET);
        }

        public void withinWorkflow(boolean flag)
        {
            if(flag)
                m_context |= LIFECYCLE_ACTION_WITHIN_WORKFLOW;
            else
                m_context &= ~LIFECYCLE_ACTION_WITHIN_WORKFLOW;
        }

        public boolean isWithinWorkflow()
        {
            return( (m_context & LIFECYCLE_ACTION_WITHIN_WORKFLOW) == LIFECYCLE_ACTION_WITHIN_WORKFLOW);
        }

        public void withinParentContent(boolean flag)
        {
            if(flag)
                m_context |= LIFECYCLE_ACTION_WITHIN_PARENT_CONTENT;
            else
                m_context &= ~LIFECYCLE_ACTION_WITHIN_PARENT_CONTENT;
        }

        public boolean isWithinParentContent()
        {
            return( (m_context & LIFECYCLE_ACTION_WITHIN_PARENT_CONTENT) == LIFECYCLE_ACTION_WITHIN_PARENT_CONTENT);
        }

        /**
         * Bit values 0, 1, 2 and 4 let flags combine. A context within both a changeset and parent
         * content holds 1 | 4 = 5, and the default of 0 means none of the flags is set.
         */
        private static int LIFECYCLE_ACTION_WITHIN_ITSELF = 0;
        private static int LIFECYCLE_ACTION_WITHIN_CHANGESET = 1;
        private static int LIFECYCLE_ACTION_WITHIN_WORKFLOW = 1<<1;
        private static int LIFECYCLE_ACTION_WITHIN_PARENT_CONTENT = 1<<2;

        private int m_context = LIFECYCLE_ACTION_WITHIN_ITSELF;
    }


    /**
     * One item to promote: its id, how many promotion steps remain, the context it is promoted in,
     * whether it was validated already, and an optional main-page locale.
     */
    public static class PromoteCandidate
    {
        public PromoteCandidate(IDfId objId, int numOfTimesToPromote, InvocationContext inInvokeCtx, 
                                boolean inIsValidated, String mainPageLocale)
        {
            id = objId; 
            count = numOfTimesToPromote;
            invokeCtx = inInvokeCtx;
            isValidated = inIsValidated;
            locale = mainPageLocale;
        }

        /**
         * Leaves the locale null. Candidates built this way compare equal by id only to other
         * entries whose locale is also null.
         */
        public PromoteCandidate(IDfId objId, int numOfTimesToPromote, InvocationContext inInvokeCtx, 
                                boolean inIsValidated)
        {
            id = objId; 
            count = numOfTimesToPromote;
            invokeCtx = inInvokeCtx;
            isValidated = inIsValidated;
        }
        public IDfId getId()
        {
            return id;
        }
        public int getCount()
        {
            return count;
        }
        public InvocationContext getInvocationContext()
        {
            // A candidate built with a null context reports the per-instance default, which has no
            // bits set. Such a candidate is therefore treated as not linked from parent content.
            if(invokeCtx == null)
                return _defaultInvokeCtx;
            return invokeCtx;
        }
        public boolean isValidated()
        {
            return isValidated;
        }
        public String getMainPageLocale()
        {
            return locale;
        }

        private IDfId id;
        private int count;
        private InvocationContext invokeCtx;
        private boolean isValidated = false;
        /**
         * Created once per candidate so that getInvocationContext never returns null.
         */
        private final InvocationContext _defaultInvokeCtx = new InvocationContext();
        private String locale = null;
    }

    /**
     * Returns how many lifecycle steps the child with this id must take to reach the container's
     * next state. It finds both state names in the child's own policy and subtracts their
     * positions. It returns 0 when there is no next state, when the child is unstaged or already
     * approved, active or expired, or when the next state is not ahead of the child.
     */
    public static int getCountToPromote(IWcmAppContext appContext, ContainerContext containerCtx, IDfId id) 
        throws  DfException
    {
        if (Trace.WCMLIFECYCLESRVC )
        {
            Trace.println("WcmLifecycleUtil.getCountToPromote - start");
        }

        IDfSession session = null;
        try
        {
            session = appContext.getSessionManager().getSession(appContext.getDocbase());
            int currentStateIndx = -1;
            int nextStateIndx = -1;
            IWcmConfig  wcmConfig = appContext.getConfig(session);
            String approvedSymbol = wcmConfig.getApprovedSymbol();

            // Reset before any early return, so a 0 result never leaves flags from an earlier
            // call.
            containerCtx.setIsChildPromotedToApproved(false);
            containerCtx.setIsParentPromotedToApproved(false);

            String nextCOState = containerCtx.getNextState();

            // An empty or null next state means the container cannot move further, so the child
            // needs no steps.
            if ( nextCOState == null || nextCOState.length() == 0 )
            {
                    return 0;
            }


            // The parent flag depends only on the container's next state and is set even when the
            // child then needs 0 steps.
            if ( nextCOState.equals(approvedSymbol) )
            {   
                containerCtx.setIsParentPromotedToApproved(true);
            }
 
            IWcmContent obj = (IWcmContent )appContext.getObject(id, IWcmContent.class.getName(),session );
            String currentState = obj.getPublishState();

            // Children with no state or already at approved, active or expired are never moved
            // backward or past publication here.
            if(  currentState == null ||  currentState.length() == 0  || 
                 currentState.equals(wcmConfig.getApprovedSymbol()) ||
                 currentState.equals(wcmConfig.getActiveSymbol()) ||
                 currentState.equals(wcmConfig.getExpiredSymbol()) )
            {
                    return 0;
            }

            IDfPersistentObject policyObj = session.getObject(obj.getPolicyId());

            // Scans the child policy's repeating state_name values and records the position of
            // each of the two states.
            for(int k = 0 ; k < policyObj.getValueCount("state_name"); k++)
            {
                String stateName = policyObj.getRepeatingString("state_name",k);
                // The else-if means that when the current and next names are equal only
                // currentStateIndx is set. nextStateIndx stays -1 and the method returns 0.
                if( stateName.equals(currentState))
                    currentStateIndx = k;
                else if( stateName.equals(nextCOState))
                    nextStateIndx = k;
            }


            // Both states must exist in the child policy and the target must lie later. A target
            // earlier in the list yields 0 instead of a negative count.
            if (nextStateIndx != -1 && currentStateIndx != -1 &&
                    currentStateIndx < nextStateIndx  )
            {
                if ( nextCOState.equals(approvedSymbol) )
                {
                    containerCtx.setIsChildPromotedToApproved(true);
                }

                // With states WIP, Staging, Approved, Active at positions 0 to 3, a child in WIP
                // and a next state of Approved gives 2 - 0 = 2 promotions.
                return ( nextStateIndx -currentStateIndx );
            }
            else
                return 0;
        }
        finally
        {
            // Runs on every return path, including the early returns of 0 and any DfException.
            appContext.getSessionManager().release(session);
        }

    }


    /**
     * Promotes each candidate the number of times its count asks for, in passes. Each pass builds
     * a new WcmBatchPromoter, adds every candidate that still has steps left once, and promotes
     * the batch. The loop repeats while any counter is positive. Validation and promotion failures
     * are gathered into the returned list and not thrown, and a DfException ends the run with a
     * null-id entry added.
     */
    public static WcmExceptionInfo.List performBatchPromote(IWcmAppContext appContext, PromoteCandidate[] promoteCandidates) 
    {
        if (Trace.WCMLIFECYCLESRVC )
        {
            Trace.println( "WcmLifecycleUtil.performBatchPromote - start");
        }
        WcmExceptionInfo.List allErrorList = new WcmExceptionInfo.List();
        

		//
		//  Setup 
		//
		int[] counter = new int[promoteCandidates.length];
		// Starts true so that the first pass always runs; each pass sets it again only if some
		// counter is still positive.
		boolean doitgain = true;
		boolean validateObj = true;
        // Holds ids that failed validation or promotion. Their counters are forced to 0 so later
        // passes stop retrying them.
        Set problematicIds = new HashSet();

		int count = promoteCandidates.length;

		for (int ii=0; ii<promoteCandidates.length; ii++)
		{
			// Working copies of the counts, so the candidates' own counts are left unchanged.
			counter[ii] = promoteCandidates[ii].getCount();
		}


        IDfSession session = null;
		
        try
		{
            session = appContext.getSessionManager().getSession(appContext.getDocbase());

			// With counts [2, 1] the first pass adds both and leaves [1, 0]. The second pass adds
			// only the first, leaving [0, 0], and the loop ends after that batch is promoted.
			while (doitgain)
			{
				doitgain = false;
				// A new batch per pass means each pass promotes each remaining candidate by
				// exactly one step.
				WcmBatchPromoter bp = new WcmBatchPromoter(appContext);

				for (int i=0; i<count; i++)
				{
					String objId = promoteCandidates[i].getId().getId();
					IDfId docId = new DfId(objId);

					int batchCounter = counter[i];

					if (batchCounter > 0)
					{   
                        // A failed id ends here with its counter zeroed, so it no longer keeps the
                        // loop running.
                        if( problematicIds.contains(docId) )
                        {
                            //it failed to promote during one of the previous promotions
                            //there is no reason to try it again, it will just repeat the same error 
                            //just mark it as processed (and done) by setting its counter to 0
                            batchCounter = 0;
                        } else {
                            //
                            //  need to validate the object first
                            //   incase of error, we don't promote it
                            //
                            boolean addToBatch = true;
                            boolean linkedFlag = promoteCandidates[i].getInvocationContext().isWithinParentContent();
                            boolean isValidated = promoteCandidates[i].isValidated();

							// Validation happens only on the first pass and only for candidates
							// not marked as validated already.
							if (validateObj && !isValidated)
							{
                                IWcmContent content = (IWcmContent )appContext.getObject(docId,IWcmContent.class.getName(),session );
				            
   					            try
					            {
						            content.validatePromoteWithin(promoteCandidates[i].getInvocationContext());
	            				}
					            catch (Exception validateE)
					            {
                                    addToBatch = false;
								    batchCounter = 0;
                                    
                                    // A linked item that fails validation is dropped quietly, and
                                    // only traced as a warning. It is also not put in
                                    // problematicIds, but its zeroed counter still keeps it out of
                                    // later passes.
                                    if(!linkedFlag)
                                    {
                                        allErrorList.add(new WcmExceptionInfo(docId,validateE));
                                        problematicIds.add( docId );
                                    }

                                    if (Trace.WCMLIFECYCLESRVC )
                                    {
                                        if (linkedFlag)
                                        {
                                            Trace.println( "WcmLifecycleUtil.performBatchPromote: warning - can't promote linked object '" + docId + "' due to error: " + validateE);
                                        }
                                        else
                                            Trace.println( "WcmLifecycleUtil.performBatchPromote: error - can't promote object '" + docId + "' due to error: " + validateE);
                                    }
					            }
                            }

                            // Each candidate enters a pass's batch at most once, so the counter
                            // drops by one step per pass.
                            if (addToBatch)
							{
								bp.addToBatch(docId,linkedFlag);
								batchCounter--;
							}
                        }
					
						// The updated counter is stored back only for candidates that had steps
						// left, because zero counters are skipped entirely.
						counter[i] = batchCounter;
						if (batchCounter > 0)
						{
							doitgain = true;
						}
					}
				}

				// Later passes promote candidates that already passed validation in the first pass
				// without checking them again.
				validateObj = false;

                // Promotes everything added in this pass and returns the errors for items that
                // failed.
                WcmExceptionInfo.List errorList = bp.promote();

                if(errorList.size() > 0)
                {
                    allErrorList.addAll(errorList);
                    
                    if (Trace.WCMCHANGESET)
                    {
                        Trace.println( "WcmChangeSet.performBatchPromote: errorList = \n" + errorList);
                    }
                    //it failed to promote some of the linked items
                    //there is no reason to try it again, it will just repeat the same error
                    for( int i = 0 ; i < errorList.size(); i++ )
                    {
                        // Entries without an id cannot be matched to a candidate, so only ids that
                        // are present are marked as failed.
                        if( errorList.getInfoId(i) !=null )
                            problematicIds.add( errorList.getInfoId(i) );
                    }
                }
			}
		} catch (DfException e ) {
            // A repository error stops all further passes. The errors gathered so far are returned
            // together with this one, which carries no object id.
            allErrorList.add(new WcmExceptionInfo(null,e));
            return allErrorList;
        } finally {
            appContext.getSessionManager().release(session);
        }
        

		return allErrorList;
    }


    /**
     * Pairs an object id with a main-page locale. Two items match when both the id string and the
     * locale are equal, and this is how appendFinalList looks for items through
     * ArrayList.contains.
     */
    public static class parentItem 
    {
        public parentItem(IDfId idObj, String locale)
        {
            m_idObj = idObj;
            m_locale = locale;
        }

        public IDfId getId()
        {
            return m_idObj;
        }
        public String getMainPageLocale()
        {
            return m_locale;
        }

        /**
         * Delegates to sameIdAndLocale, so null ids and null locales compare equal only to null.
         */
        public boolean equals(Object obj)
        {
            if(!(obj instanceof parentItem))
                return false;
            parentItem other = (parentItem)obj;
            return sameIdAndLocale(m_idObj, m_locale, other.m_idObj, other.m_locale);
        }
        /**
         * Hashes only the id string. Items with the same id but different locales share a hash,
         * which stays consistent with equals.
         */
        public int hashCode()
        {
            return (m_idObj == null || m_idObj.getId() == null) ? 0 : m_idObj.getId().hashCode();
        }

        private IDfId m_idObj = null;
        private String m_locale = null;
    }

    /**
     * Compares the id strings rather than the id objects, and treats two nulls as equal both for
     * the ids and for the locales.
     */
    private static boolean sameIdAndLocale(IDfId id1, String locale1, IDfId id2, String locale2)
    {
        String s1 = id1 == null ? null : id1.getId();
        String s2 = id2 == null ? null : id2.getId();
        return (s1 == null ? s2 == null : s1.equals(s2)) &&
               (locale1 == null ? locale2 == null : locale1.equals(locale2));
    }

    /**
     * Application setting keys that enable recursive linked-item collection and cap its depth.
     */
    private static final String RECURSIVE_PROMOTE_FLAG = "recursive-promote";    
    private static final String RECURSIVE_PROMOTE_MAX_LEVEL_FLAG = "recursive-promote-max-level";    

    /**
     * Collects the linked items to promote along with the parents, working level by level. Each
     * level runs the linked-item finder, plus the page builder finder when that is enabled, over
     * the current list of items. Results go into the final list, and only items not seen before
     * become the next level's input. It stops at the configured depth or when a level finds
     * nothing new.
     */
    public static PromoteCandidate[] getLinkIdsToPromote(IWcmAppContext appContext, IDfList parents, ContainerContext promoteContext, WcmExceptionInfo.List errorListToBeAdded) throws DfException
    {
		
		ArrayList parentList = new ArrayList();
        for(int i=0; i < parents.getCount(); i++)
        {
            // The starting parents carry no locale, so they match only candidates whose locale is
            // also null.
            parentList.add(new parentItem(parents.getId(i), null)); //parentItem
        }

        //
        // Let's get recursive related stuff ready
        //
        boolean recursivePromote = false;
        int recursivePromoteMaxLevel;
        String recursivePromoteFlag = null;
        String recursivePromoteMaxLevelStr = null;


        recursivePromoteFlag = WcmApplicationConfig.getSetting(RECURSIVE_PROMOTE_FLAG);
        if( recursivePromoteFlag != null && recursivePromoteFlag.length()>0 )
        {
            // Recursion is enabled only when the setting equals TRUE in any letter case. Any other
            // value leaves it off.
            if(recursivePromoteFlag.toUpperCase().equals("TRUE"))
                recursivePromote = true;
        }

        //read max levels
        recursivePromoteMaxLevelStr = WcmApplicationConfig.getSetting(RECURSIVE_PROMOTE_MAX_LEVEL_FLAG);
        // The depth setting is read only when recursion is on. A value that is not an integer
        // makes Integer.parseInt throw NumberFormatException from this method.
        if( recursivePromoteMaxLevelStr != null && recursivePromoteMaxLevelStr.length() != 0 && recursivePromote )
        {
            recursivePromoteMaxLevel = Integer.parseInt(recursivePromoteMaxLevelStr);
        } else {
            //just to be sure , make it a single loop
            recursivePromoteMaxLevel = 1;
        }
        
        //final array that will be returned by this function
        //[linked items]  ---  { <normal linked items> + < linked page builder subpages>    }
        ArrayList finalCandidateList = new ArrayList();

        //list containing items to be evaluated to find items being linked to them AND they were not promoted yet
        ArrayList candidateIdList = new ArrayList(parentList);

        // With a max level of 3, parents P produce level-1 links, those links produce level 2, and
        // so on. A level that yields no new items empties candidateIdList and ends the loop early.
        for(int ii=0; ii < recursivePromoteMaxLevel && candidateIdList.size() > 0 ; ii ++)
        {
            
            IWcmPromoteItem promoteItem = new WcmLinkedItemFinder(appContext, candidateIdList, promoteContext, errorListToBeAdded);
    		ArrayList candidateList = promoteItem.getLinkIdsToPromote();
            ArrayList pagebuilderLinkCandidateList = null;

            if( WcmPageBuilderUtil.isPageBuilderEnabled(appContext) )
            {
                IWcmPromoteItem promotePageBuilderItem = new WcmPageBuilderLinkedItemFinder(appContext, candidateIdList, promoteContext, errorListToBeAdded);
                pagebuilderLinkCandidateList = promotePageBuilderItem.getLinkIdsToPromote();
            }

            // Cleared before the two appendFinalList calls so that the list holds only the items
            // found new at this level.
            candidateIdList.clear();
            appendFinalList( finalCandidateList, candidateList, parentList , candidateIdList );
            appendFinalList( finalCandidateList, pagebuilderLinkCandidateList, parentList , candidateIdList );            
        }

        // The result holds all appended candidates in the order the levels and finders returned
        // them.
        PromoteCandidate[] candidates = new PromoteCandidate[finalCandidateList.size()];

		for (int ii = 0; ii < finalCandidateList.size(); ii++)
		{
			candidates[ii] = (PromoteCandidate)finalCandidateList.get(ii);
		}

        return candidates;
    }

    //
    // Utility function called from getLinkIdsToPromote
    //  appends items from candidateList to finalCandidateList<PromoteCandidate> array
    //  and collects the not yet known items into candidateIdList for the next level
    //
    private static void appendFinalList( ArrayList finalCandidateList, ArrayList candidateList, ArrayList parentList, ArrayList candidateIdList)
    {
        // A null list occurs when page builder is disabled and that finder did not run.
        if( candidateList == null )
            return;

        for( int i = 0 ; i < candidateList.size(); i++ )
        {
            // Only candidates not already in the final list and not among the starting parents
            // become input for the next level. This stops the same items from being searched
            // again.
            PromoteCandidate promoteCandidate = (PromoteCandidate)candidateList.get(i);

            //  check if new promote candidate IS NOT already added to either final list or parent list before
            if(	containsCandidate(finalCandidateList, promoteCandidate) == false && 
				parentList.contains( new parentItem( promoteCandidate.getId(), promoteCandidate.getMainPageLocale() ) ) == false )
			{
				candidateIdList.add( new parentItem( promoteCandidate.getId(), promoteCandidate.getMainPageLocale() )  );
			}
        }

        // The whole candidate list is appended, whether or not its entries passed the check above.
        // The check governs only the next level's input.
        finalCandidateList.addAll( candidateList );
    }

    /**
     * Matches by id string and locale through sameIdAndLocale, in a linear scan.
     */
    private static boolean containsCandidate(ArrayList list, PromoteCandidate candidate)
    {
        for( int i = 0 ; i < list.size(); i++ )
        {
            PromoteCandidate other = (PromoteCandidate)list.get(i);
            if( sameIdAndLocale(other.getId(), other.getMainPageLocale(), candidate.getId(), candidate.getMainPageLocale()) )
                return true;
        }
        return false;
    }

    /**
     * Classifies two ordered state-name lists. The longer list must contain every name of the
     * shorter list in the same order, though other states may sit between them. Lists of equal
     * length must match at every position. Otherwise the result is PARENT_IS_NOT_COMPATIBLE.
     */
    public static Compatibility isLifecycleCompatible(String[] parentPolicyNameList, String[] childPolicyNameList)
    {
        int parentStatesCount = parentPolicyNameList.length;
        int childStatescount = childPolicyNameList.length;
        
        // Take parent [WIP, Staging, Approved] and child [WIP, Review, Staging, Approved]. The
        // walk matches WIP, skips Review, then matches Staging and Approved, so indx1 reaches 3,
        // which equals the parent's length: subset.
        if(parentStatesCount < childStatescount)
        {
            int indx1 = 0;
            for(int indx = 0 ; indx < childStatescount ; indx++)
            {
                // The bound check stops comparing once all parent names have been matched, so
                // extra trailing child states are ignored.
                if(indx1 < parentStatesCount && childPolicyNameList[indx].equals(parentPolicyNameList[indx1]))
                    indx1++;
            }

            // Any parent name left unmatched, or found out of order, means the parent's states are
            // not an ordered subsequence of the child's.
            if(indx1 != parentStatesCount)
                return Compatibility.PARENT_IS_NOT_COMPATIBLE;

            return Compatibility.PARENT_IS_SUBSET_OF_CHILD;
        } else if(parentStatesCount > childStatescount) {
            
            int indx1 = 0;
            for(int indx = 0 ; indx < parentStatesCount ; indx++)
            {
                if(indx1 < childStatescount && parentPolicyNameList[indx].equals(childPolicyNameList[indx1]))
                    indx1++;
            }

            if(indx1 != childStatescount)
                return Compatibility.PARENT_IS_NOT_COMPATIBLE;
            
            return Compatibility.PARENT_IS_SUPERSET_OF_CHILD;
        } else if( parentStatesCount == childStatescount ) {
            
            // Equal lengths allow no skipping, so the first differing position makes the pair
            // incompatible.
            for(int indx = 0 ; indx < childStatescount ; indx++)
            {
                if(!parentPolicyNameList[indx].equals(childPolicyNameList[indx]))
                    return Compatibility.PARENT_IS_NOT_COMPATIBLE;
            }
            
        }
        
        // Reached only when the lengths are equal and every position matched; that includes two
        // empty lists.
        return Compatibility.PARENT_IS_SAME_AS_CHILD;
    }

    // doubles single quotes so a value can be used inside a quoted DQL literal
    private static String escapeDqlLiteral(String value)
    {
        // A null value stays null and is not turned into an empty literal.
        if(value == null)
            return null;
        return value.replace("'", "''");
    }

    //  used to find out the lifecycles supported on this container
    public static WcmIdInfo[] getTypeLifecycles(IWcmAppContext appContext, String baseType) throws DfException
    {
        // Returns the installed lifecycles (r_definition_state=2) that list the type itself. It
        // also returns those that list one of its supertypes while including subtypes. Results are
        // sorted by name, and each lifecycle id appears once.
        List superTypes = null;
        String qry = null;
        DfQuery query = null;
        IDfCollection collection = null;
        String lifecycleName  = null;
        IDfId lifecycleId = null;
        ArrayList policyInfos = new ArrayList(); 
        Vector policyID = new Vector();
        IDfSession session = null;

        try 
        {
            session = appContext.getSessionManager().getSession(appContext.getDocbase());
            query = new DfQuery();

            superTypes = WcmUtil.getSuperTypes(appContext,baseType);

            // For base type T with supertypes S1 and S2, the final DQL condition reads (any
            // included_type='T' or any (included_type in ('S1','S2') and include_subtypes=TRUE)).
            qry = "select object_name,r_object_id from dm_policy where r_definition_state=2 and (any included_type='" + escapeDqlLiteral(baseType) + "'";
            // Without supertypes the query checks the base type only, and the closing parenthesis
            // is added below in either case.
            if(superTypes != null && superTypes.size() > 0)
            {
                qry += " or any (included_type in (";

                for(int k=0; k < superTypes.size(); k++)
                {
                    String superType = (String)superTypes.get(k);
                        
                    if(k != 0 )     qry +=",";
                    qry += "'" + escapeDqlLiteral(superType) + "'";
                }

                qry += ") and include_subtypes=TRUE)";
            }

            // This closes the parenthesis opened after the state condition, so the OR stays
            // grouped under the r_definition_state filter.
            qry += ") order by object_name";

        query.setDQL(qry);
        collection = query.execute(session, DfQuery.DF_READ_QUERY);

        while(collection.next())
        {
            lifecycleName = collection.getString("object_name");
            lifecycleId = collection.getId("r_object_id");

            // A lifecycle matched through more than one of the included types can come back as
            // several rows. Only its first row is kept.
            if( policyID.contains(lifecycleId) == false)
            {
            
				WcmIdInfo info = new WcmIdInfo(lifecycleId,lifecycleName);
				policyInfos.add(info);
				policyID.add(lifecycleId);
            }    
        }
        // Closed before the array is built. The session itself is released in the finally block.
        collection.close();
		return (WcmIdInfo[])policyInfos.toArray(new WcmIdInfo[policyInfos.size()]);


        } finally {
            appContext.getSessionManager().release(session);
        }

    }

    /**
     * Checks whether a linked child can be promoted along with its parent. The child's lifecycle
     * must be the same as the parent's, a subset of it or a superset of it, and the child must
     * then pass validatePromote. Each failure returns false, and when a list is given it also
     * records an error under the child's id.
     */
    public static boolean validateLinkedContentForPromotion(IWcmContent parentObj, String[] parentPolicyNameList, IDfId childObjId, WcmExceptionInfo.List errorListToBeAdded) throws DfException
    {
        IWcmAppContext appContext = ((IWcmTypedObject) parentObj).getWcmAppContext();
        IDfSession session = parentObj.getSession();
        IWcmContent contentObj = (IWcmContent )appContext.getObject(childObjId, IWcmContent.class.getName(),session );
        IDfPersistentObject policyObj = session.getObject(contentObj.getPolicyId());
        // Builds the child's ordered state names from its policy, for comparison with the
        // parent's.
        int count = policyObj.getValueCount("state_name");
        ArrayList childPolicyNameList = new ArrayList();
        
        for(int k= 0 ; k < count; k++)
        {
            childPolicyNameList.add(policyObj.getRepeatingString("state_name", k));
        }

        Compatibility comp = isLifecycleCompatible(parentPolicyNameList, (String[])childPolicyNameList.toArray(new String[0]));

        // Each of the three compatible results leads on to the child's own validation. Only
        // PARENT_IS_NOT_COMPATIBLE skips it.
        if(comp == Compatibility.PARENT_IS_SAME_AS_CHILD ||
           comp == Compatibility.PARENT_IS_SUPERSET_OF_CHILD ||
           comp == Compatibility.PARENT_IS_SUBSET_OF_CHILD)
        {
            try
            {
                contentObj.validatePromote();
            }
            catch(Exception e)
            {
                // A null list lets callers ask only for the boolean result without collecting
                // errors.
                if (errorListToBeAdded != null)
                    errorListToBeAdded.add(new WcmExceptionInfo(childObjId, e));

                return false;
                
            }
            return true;
            
        } else {
            // The incompatibility error names both the child and the parent object so the message
            // can identify the pair.
            if (errorListToBeAdded != null)
            {
                WcmException e = new WcmException (appContext.getWcmResourceBundle(), 
                IWcmException.WCM_E_INCOMPATIBLE_LIFECYCLE, contentObj.getObjectName(), parentObj.getObjectName(), "");
               

                errorListToBeAdded.add(new WcmExceptionInfo(childObjId, e));
            }
            return false;
        }
    }

    /**
     * Throws WCM_E_POLICY_NOT_VALID unless the policy's state list has the WIP state at position 1
     * and the staging and approved states both beyond position 1, with staging earlier than
     * approved. It returns normally when the policy passes.
     */
    public static void validatePolicy(IWcmAppContext appContext, IDfId poilicyId) throws DfException
    {
        IDfSession session = null;
        IDfPersistentObject policyObject;
        try {
            session = appContext.getSessionManager().getSession(appContext.getDocbase());
            IWcmConfig wcmConfig = appContext.getConfig(session);
            String wipSymbol = wcmConfig.getWipSymbol();
            String stagingSymbol = wcmConfig.getStagingSymbol(); 
            String approvedSymbol = wcmConfig.getApprovedSymbol();
            policyObject = session.getObject(poilicyId);
            int wipIndx, stagingIndx, ApprovedIndx;

            // Each index is the position findString reports for that symbol in the repeating
            // state_name attribute.
            wipIndx = policyObject.findString("state_name",wipSymbol);
            stagingIndx = policyObject.findString("state_name",stagingSymbol);
            ApprovedIndx = policyObject.findString("state_name",approvedSymbol);

             
           // States [X, WIP, Staging, Approved] give positions 1, 2 and 3 and pass. With Staging
           // and Approved swapped, staging comes later than approved and the policy is rejected.
           if( !(wipIndx == 1  &&
                 stagingIndx > 1  &&
                 ApprovedIndx > 1 &&
                 stagingIndx < ApprovedIndx))
                 {
                     WcmException e = new WcmException(appContext.getWcmResourceBundle(), 
                                             IWcmException.WCM_E_POLICY_NOT_VALID,
                                             policyObject.getString("object_name"),"","");
                     throw e;
                 } 
        } finally {
            appContext.getSessionManager().release(session);
        }

    }

	/**
	 * Promotes each candidate repeatedly, one batch per pass, until none is still before the
	 * approved state. Any candidate that fails validation or promotion is dropped. Validation runs
	 * only in the first pass, errors are collected and not thrown, and a DfException ends the run
	 * with a null-id entry added.
	 */
	public static WcmExceptionInfo.List performBatchPowerPromote(IWcmAppContext appContext, PromoteCandidate[] promoteCandidates) 
    {
        boolean bDoPromote = false;
        boolean validateObj = true;
        Set problematicIds = new HashSet();

        IDfSession session = null;
		
        WcmExceptionInfo.List exceptionList = new WcmExceptionInfo.List();

        try
		{
            session = appContext.getSessionManager().getSession(appContext.getDocbase());
            IWcmConfig config = appContext.getConfig(session);
            // The loop continues while some candidate was added to a batch in the pass. Each
            // object's current state, and not a stored count, decides whether it is promoted
            // again.
            do
            {
                bDoPromote = false;
                WcmBatchPromoter batchPromoter = null;

                for (int i=0; i<promoteCandidates.length; i++)
                {
                    
                    IDfId objId = promoteCandidates[i].getId();

                    // Ids that failed validation or an earlier promotion are skipped in every
                    // later pass.
                    if( problematicIds.contains(objId) )
                    {
                        //it has already failed validation or promotion
                        //there is no reason to try to promote it again  
                        continue;
                    } else {
                        InvocationContext invokeCtx = promoteCandidates[i].getInvocationContext();
                        boolean linkedFlag = invokeCtx.isWithinParentContent();
                        boolean isValidated = promoteCandidates[i].isValidated();
                        
                        IWcmContent contentObj = (IWcmContent )appContext.getObject(objId, IWcmContent.class.getName(),session );

                        if (Trace.WCMLIFECYCLESRVC )
                        {
                            String curState = contentObj.getPublishState();
                            Trace.println("WcmLifecycleUtil.performBatchPowerPromote: Current state of " + objId + " - " + curState);
                        }


                        //
                        //  need to validate the object first
                        //   incase of error, we don't promote it
                        //

                        boolean addToBatch = true;
                        // Candidates marked as validated already skip this check. Later passes
                        // skip it entirely because validateObj is cleared after the first pass.
                        if (validateObj && !isValidated)
                        {
                            try
                            {
                                contentObj.validatePowerPromoteWithin(invokeCtx);
                            }
                            catch (Exception validateE)
                            {
                                addToBatch = false;
                                // Unlike performBatchPromote, a linked item that fails validation
                                // is also recorded here, although its error is reported only when
                                // it is not linked.
                                problematicIds.add( objId );

                                if(!linkedFlag)
                                    exceptionList.add(new WcmExceptionInfo(objId,validateE));

                                if (Trace.WCMLIFECYCLESRVC )
                                {
                                    if (linkedFlag)
                                    {
                                        Trace.println( "WcmLifecycleUtil.performBatchPowerPromote: warning - can't promote linked object '" + objId + "' due to error: " + validateE);
                                    }
                                    else
                                        Trace.println( "WcmLifecycleUtil.performBatchPowerPromote: error - can't promote object '" + objId + "' due to error: " + validateE);
                                }
                            }
                        }
                        if (addToBatch)
                        {
                            // Objects already at or past the approved state are not added. A pass
                            // in which no object remains before approved ends the loop.
                            if (contentObj.isStateBefore(config.getApprovedSymbol()))
                            {
                                if (batchPromoter == null)
                                {
                                    batchPromoter = new WcmBatchPromoter(appContext);
                                }
                                batchPromoter.addToBatch(objId,promoteCandidates[i].getInvocationContext().isWithinParentContent());
                                bDoPromote = true;
                            }
                        }

                    }
                }

                //
                //  validation is only done in the first pass
                //
                validateObj = false;

                // The promoter is created only when something was added, so a pass with no work
                // makes no promote call.
                if (batchPromoter != null)
                {
                    WcmExceptionInfo.List msgList = batchPromoter.promote();
                    exceptionList.addAll(msgList);

                    for( int ii = 0; ii < msgList.size(); ii++ )
                    {
                        // Every reported entry's id is marked as failed so that the next pass does
                        // not promote that object again.
                        problematicIds.add( msgList.getInfoId(ii) );
                    }

                }
            }
            while (bDoPromote);

        }
        catch (DfException e)
        {
            // A repository error ends all passes, and the result keeps whatever errors were
            // collected before it.
            if (Trace.WCMLIFECYCLESRVC)
            {
                Trace.println("WcmLifecycleUtil.performBatchPowerPromote: exception =\n" + e.toString());
            }

            WcmExceptionInfo eInfo =  new WcmExceptionInfo(null, e);
            exceptionList.add(eInfo);
        }
        finally 
        {
            appContext.getSessionManager().release(session);
        }

        if (Trace.WCMLIFECYCLESRVC && !exceptionList.isEmpty() )
        {
            Trace.println( "WcmLifecycleUtil.performBatchPowerPromote: exception list=\n" + 
                            exceptionList.asString(appContext));
        }

        return exceptionList;
    }



}
