/*
 * Stand-in for the repository client library (see stubs/ in the README): the object class of dmi_queue_item (an inbox entry; see Workflows).
 * Not part of the product.
 */
package com.seldevia.fc.client.impl.server;

import com.seldevia.fc.client.DfPersistentObject;
import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public class DfQueueItem extends DfPersistentObject implements IDfQueueItem
{
    public IDfId getRouterId() throws DfException
    {
        return getId("router_id");
    }
}
