/*
 * Stand-in for the repository client library (see stubs/ in the README): what a lifecycle module does while an object enters a state.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.lifecycle;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

public interface IDfLifecycleUserAction
{
    /** Called by promote and demote: run before the object is moved to the target state. */
    void userAction(IDfSysObject obj, String userName, String targetState) throws DfException;
}
