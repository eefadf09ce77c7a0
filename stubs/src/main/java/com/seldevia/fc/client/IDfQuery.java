/*
 * Stand-in for the repository client library (see stubs/ in the README): a DQL query.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfQuery
{
    int DF_READ_QUERY = 0;
    int DF_QUERY = 1;
    int READ_QUERY = 0;

    void setDQL(String dql);

    IDfCollection execute(IDfSession session, int mode) throws DfException;
}
