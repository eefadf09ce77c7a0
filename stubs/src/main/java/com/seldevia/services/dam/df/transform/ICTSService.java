/*
 * Stand-in for the content transformation service (CTS) of the same maker (see stubs/ in the
 * README). Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.dam.df.transform;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

public interface ICTSService extends IDfService
{
    boolean isCTSServiceAvailable(IDfSession session) throws DfException;
}
