/*
 * Stand-in for the repository client library (see stubs/ in the README): an inbox entry (dmi_queue_item).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDfQueueItem extends IDfPersistentObject
{
    /** The workflow the item belongs to. */
    IDfId getRouterId() throws DfException;
}
