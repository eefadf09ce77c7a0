/*
 * Stand-in for the subscriptions service of the same maker (see stubs/ in the README): a user's
 * subscription to an object. Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.subscriptions;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;

public interface ISubscriptions extends IDfService
{
    boolean isSubscribed(String docbase, String objectId) throws DfException;

    void subscribe(String docbase, String objectId) throws DfException;
}
