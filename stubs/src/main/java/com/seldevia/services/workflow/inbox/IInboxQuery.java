/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): the DQL of an inbox.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.common.DfException;

public interface IInboxQuery
{
    int getFilter();

    void setFilter(int filter);

    /** The query of the items of the session's user that pass the filter. */
    String getQuery() throws DfException;
}
