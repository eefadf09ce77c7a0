/*
 * Stand-in for the subscriptions service of the same maker (see stubs/ in the README). A
 * subscription is a dm_relation named dm_subscription from the object (parent_id) to the dm_user
 * of the session's user (child_id). Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.subscriptions;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.DfService;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

public class Subscriptions extends DfService implements ISubscriptions
{
    private static final String RELATION_NAME = "dm_subscription";

    public boolean isSubscribed(String docbase, String objectId) throws DfException
    {
        IDfSession session = getSession(docbase);
        try
        {
            return isSubscribed(session, objectId);
        }
        finally
        {
            releaseSession(session);
        }
    }

    public void subscribe(String docbase, String objectId) throws DfException
    {
        IDfSession session = getSession(docbase);
        try
        {
            if (!isSubscribed(session, objectId))
            {
                IDfPersistentObject relation = session.newObject("dm_relation");
                relation.setString("relation_name", RELATION_NAME);
                relation.setId("parent_id", new DfId(objectId));
                relation.setId("child_id", getUserId(session));
                relation.save();
            }
        }
        finally
        {
            releaseSession(session);
        }
    }

    private boolean isSubscribed(IDfSession session, String objectId) throws DfException
    {
        IDfQuery query = new DfQuery();
        query.setDQL("SELECT r_object_id FROM dm_relation WHERE relation_name='" + RELATION_NAME
                + "' AND parent_id='" + objectId + "' AND child_id='" + getUserId(session).getId() + "'");
        IDfCollection coll = query.execute(session, IDfQuery.DF_READ_QUERY);
        try
        {
            return coll.next();
        }
        finally
        {
            coll.close();
        }
    }

    private IDfId getUserId(IDfSession session) throws DfException
    {
        return session.getUser(session.getLoginUserName()).getObjectId();
    }
}
