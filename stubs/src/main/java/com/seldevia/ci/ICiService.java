/*
 * Stand-in for the content intelligence (CI) product of the same maker (see stubs/ in the README):
 * the service, for one docbase.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.ci;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;

public interface ICiService extends IDfService
{
    void initialize(String docbase) throws DfException;

    IDocProcessor getDocProcessor() throws DfException;

    ITaxonomyMgr getTaxonomyMgr() throws DfException;
}
