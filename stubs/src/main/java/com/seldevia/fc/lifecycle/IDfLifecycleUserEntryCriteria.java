/*
 * Stand-in for the repository client library (see stubs/ in the README): the check a lifecycle module makes before an object enters a state.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.lifecycle;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

public interface IDfLifecycleUserEntryCriteria
{
    /** Called by promote and demote: true when the object may enter the target state. */
    boolean userEntryCriteria(IDfSysObject obj, String userName, String targetState) throws DfException;
}
