/*
 * Stand-in for the repository client library (see stubs/ in the README): one input of an XML transform.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

import java.io.Writer;

public interface IDfXMLTransformNode extends IDfOperationNode
{
    /** The style sheet: a repository object whose content is XSL. */
    void setTransformation(IDfPersistentObject styleSheet) throws DfException;

    /** The format of the output (of the rendition when there is no destination). */
    void setOutputFormat(String format) throws DfException;

    void setSession(IDfSession session) throws DfException;

    /** Where the output goes; none: a rendition of the input object in the output format. */
    void setDestination(Writer destination) throws DfException;
}
