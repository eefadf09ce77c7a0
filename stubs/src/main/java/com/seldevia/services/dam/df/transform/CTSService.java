/*
 * Stand-in for the content transformation service (CTS) of the same maker (see stubs/ in the
 * README). A CTS server serves a docbase when the docbase holds its dm_method, named cts_service.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.dam.df.transform;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.DfService;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

public class CTSService extends DfService implements ICTSService
{
    public boolean isCTSServiceAvailable(IDfSession session) throws DfException
    {
        IDfQuery query = new DfQuery();
        query.setDQL("SELECT r_object_id FROM dm_method WHERE object_name='cts_service'");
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
}
