/*
 * Stand-in for the repository server (see stubs/ in the README): lifecycles. A dm_policy holds its
 * states in state_name (repeating, index = state number) and names its user modules (registry names,
 * see the core's registry) in user_criteria_service, user_action_service and user_postproc_service:
 * repeating by state index, or one value that applies to every state. An attached object has
 * r_policy_id, r_current_state (index) and r_alias_set_id (the policy's first alias_set_ids).
 * Moving to a state asks the entry criteria module (unless overridden), runs
 * the action module, sets r_current_state and saves, then runs the post-processing module.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl.server;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.impl.Registry;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.lifecycle.IDfLifecycleUserAction;
import com.seldevia.fc.lifecycle.IDfLifecycleUserEntryCriteria;
import com.seldevia.fc.lifecycle.IDfLifecycleUserPostProcessing;

public final class Lifecycles
{
    private Lifecycles()
    {
    }

    /** Attaches a policy in a state (name or number; none: the base state). */
    public static void attachPolicy(IDfSysObject obj, IDfId policyId, String state, String scope) throws DfException
    {
        IDfPersistentObject policy = obj.getSession().getObject(policyId);
        int index = isEmpty(state) ? 0 : stateIndex(policy, state);
        obj.setId("r_policy_id", policyId);
        obj.setInt("r_current_state", index);
        if (policy.getValueCount("alias_set_ids") > 0)
        {
            obj.setId("r_alias_set_id", policy.getRepeatingId("alias_set_ids", 0));
        }
        obj.save();
    }

    /** Moves to the named state, or the next one. */
    public static void promote(IDfSysObject obj, String state, boolean override, boolean testOnly) throws DfException
    {
        IDfPersistentObject policy = policyOf(obj);
        int target = isEmpty(state) ? obj.getInt("r_current_state") + 1 : stateIndex(policy, state);
        if (target >= policy.getValueCount("state_name"))
        {
            throw new DfException("Cannot promote " + obj.getObjectId().getId() + ": it is in the last state of its lifecycle");
        }
        move(obj, policy, target, override, testOnly);
    }

    /** Moves to the named state, the previous one, or (toBase) the base state; entry criteria are not asked. */
    public static void demote(IDfSysObject obj, String state, boolean toBase) throws DfException
    {
        IDfPersistentObject policy = policyOf(obj);
        int target = toBase ? 0 : isEmpty(state) ? obj.getInt("r_current_state") - 1 : stateIndex(policy, state);
        if (target < 0)
        {
            throw new DfException("Cannot demote " + obj.getObjectId().getId() + ": it is in the base state of its lifecycle");
        }
        move(obj, policy, target, true, false);
    }

    private static void move(IDfSysObject obj, IDfPersistentObject policy, int target, boolean override,
        boolean testOnly) throws DfException
    {
        IDfSession session = obj.getSession();
        String stateName = policy.getRepeatingString("state_name", target);
        String user = session.getLoginUserName();
        Object criteria = module(policy, "user_criteria_service", target);
        if (!override && criteria instanceof IDfLifecycleUserEntryCriteria
            && !((IDfLifecycleUserEntryCriteria) criteria).userEntryCriteria(obj, user, stateName))
        {
            throw new DfException("The entry criteria of lifecycle state '" + stateName + "' are not met by "
                + obj.getObjectId().getId());
        }
        if (testOnly)
        {
            return;
        }
        Object action = module(policy, "user_action_service", target);
        if (action instanceof IDfLifecycleUserAction)
        {
            ((IDfLifecycleUserAction) action).userAction(obj, user, stateName);
        }
        obj.setInt("r_current_state", target);
        obj.save();
        Object post = module(policy, "user_postproc_service", target);
        if (post instanceof IDfLifecycleUserPostProcessing)
        {
            ((IDfLifecycleUserPostProcessing) post).userPostProcessing(obj, user, stateName);
        }
    }

    private static IDfPersistentObject policyOf(IDfSysObject obj) throws DfException
    {
        IDfId policyId = obj.getId("r_policy_id");
        if (policyId == null || policyId.isNull())
        {
            throw new DfException("No lifecycle is attached to " + obj.getObjectId().getId());
        }
        return obj.getSession().getObject(policyId);
    }

    /** A state by name, or by number. */
    private static int stateIndex(IDfPersistentObject policy, String state) throws DfException
    {
        int index = policy.findString("state_name", state);
        if (index < 0 && state != null && state.matches("\\d+"))
        {
            index = Integer.parseInt(state);
        }
        if (index < 0 || index >= policy.getValueCount("state_name"))
        {
            throw new DfException("The lifecycle " + policy.getString("object_name") + " has no state '" + state + "'");
        }
        return index;
    }

    /** The module a policy names in an attribute for a state, or null. */
    private static Object module(IDfPersistentObject policy, String attrName, int state)
        throws DfException
    {
        if (!policy.hasAttr(attrName))
        {
            return null;
        }
        int count = policy.getValueCount(attrName);
        String name = count == 1 ? policy.getRepeatingString(attrName, 0)
            : count > state ? policy.getRepeatingString(attrName, state) : null;
        if (isEmpty(name))
        {
            return null;
        }
        return Registry.newModule(name.trim());
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }
}
