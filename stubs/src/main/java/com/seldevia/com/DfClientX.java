/*
 * Stand-in for the repository client library (see stubs/ in the README): the factory of client objects.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.com;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.impl.Registry;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.operations.IDfCancelCheckoutOperation;
import com.seldevia.operations.IDfCheckinOperation;
import com.seldevia.operations.IDfCheckoutOperation;
import com.seldevia.operations.IDfCopyOperation;
import com.seldevia.operations.IDfDeleteOperation;
import com.seldevia.operations.IDfXMLTransformOperation;

/**
 * Makes the client's objects. An operation is an instance of the class registered for its interface (a
 * dbor.properties service line), else of the class of the interface's name without its leading I
 * (com.seldevia.operations.DfCheckinOperation for IDfCheckinOperation), made with its no-arg constructor.
 */
public class DfClientX implements IDfClientX
{
    public IDfClient getLocalClient()
    {
        return DfClient.getLocalClient();
    }

    public IDfLoginInfo getLoginInfo()
    {
        return new DfLoginInfo();
    }

    public IDfQuery getQuery()
    {
        return new DfQuery();
    }

    public IDfId getId(String id)
    {
        return new DfId(id);
    }

    private static <T> T operation(Class<T> type)
    {
        String className = Registry.serviceClassName(type.getName());
        if (className == null)
        {
            className = type.getPackage().getName() + "." + type.getSimpleName().substring(1);
        }
        try
        {
            return type.cast(Registry.newInstance(className));
        }
        catch (DfException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public IDfCheckinOperation getCheckinOperation()
    {
        return operation(IDfCheckinOperation.class);
    }

    public IDfCheckoutOperation getCheckoutOperation()
    {
        return operation(IDfCheckoutOperation.class);
    }

    public IDfCancelCheckoutOperation getCancelCheckoutOperation()
    {
        return operation(IDfCancelCheckoutOperation.class);
    }

    public IDfCopyOperation getCopyOperation()
    {
        return operation(IDfCopyOperation.class);
    }

    public IDfDeleteOperation getDeleteOperation()
    {
        return operation(IDfDeleteOperation.class);
    }

    public IDfXMLTransformOperation getXMLTransformOperation()
    {
        return operation(IDfXMLTransformOperation.class);
    }
}
