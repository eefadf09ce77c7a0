/*
 * Stand-in for the repository client library (see stubs/ in the README): one object of a check-in.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDfCheckinNode extends IDfOperationNode
{
    /** The file whose content is checked in (none: the content stays). */
    void setFilePath(String filePath) throws DfException;

    void setCheckinVersion(int version) throws DfException;

    /** Symbolic version labels for the new version, comma separated. */
    void setVersionLabels(String labels) throws DfException;

    IDfId getNewObjectId() throws DfException;
}
