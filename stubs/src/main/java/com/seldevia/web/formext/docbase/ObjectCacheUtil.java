/*
 * Stand-in for the web layer of the same maker (see stubs/ in the README): the object cache. Here it
 * fetches the object from the session each time.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.web.formext.docbase;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;

public class ObjectCacheUtil
{
    public static IDfPersistentObject getObject(IDfSession session, String objectId) throws DfException
    {
        return session.getObject(new DfId(objectId));
    }
}
