/*
 * Stand-in for the repository client library (see stubs/ in the README): the factory of client objects.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.com;

import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.operations.IDfCancelCheckoutOperation;
import com.seldevia.operations.IDfCheckinOperation;
import com.seldevia.operations.IDfCheckoutOperation;
import com.seldevia.operations.IDfCopyOperation;
import com.seldevia.operations.IDfDeleteOperation;
import com.seldevia.operations.IDfXMLTransformOperation;

public interface IDfClientX
{
    IDfClient getLocalClient();

    IDfLoginInfo getLoginInfo();

    IDfQuery getQuery();

    IDfId getId(String id);

    IDfCheckinOperation getCheckinOperation();

    IDfCheckoutOperation getCheckoutOperation();

    IDfCancelCheckoutOperation getCancelCheckoutOperation();

    IDfCopyOperation getCopyOperation();

    IDfDeleteOperation getDeleteOperation();

    IDfXMLTransformOperation getXMLTransformOperation();
}
