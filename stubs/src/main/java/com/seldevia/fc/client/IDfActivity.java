/*
 * Stand-in for the repository client library (see stubs/ in the README): an activity of a workflow template (dm_activity).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfActivity extends IDfSysObject
{
    String getSubject() throws DfException;

    /** The number of packages the activity's ports carry. */
    int getPackageCount() throws DfException;

    /** "INPUT" or "OUTPUT". */
    String getPortType(int index) throws DfException;

    String getPortName(int index) throws DfException;

    String getPackageName(int index) throws DfException;

    String getPackageType(int index) throws DfException;
}
