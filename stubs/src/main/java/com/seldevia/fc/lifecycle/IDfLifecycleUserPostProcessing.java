/*
 * Stand-in for the repository client library (see stubs/ in the README): what a lifecycle module does after an object entered a state.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.lifecycle;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

public interface IDfLifecycleUserPostProcessing
{
    /** Called by promote and demote: run after the object was moved to the target state. */
    void userPostProcessing(IDfSysObject obj, String userName, String targetState) throws DfException;
}
