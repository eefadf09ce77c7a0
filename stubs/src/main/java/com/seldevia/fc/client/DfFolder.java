/*
 * Stand-in for the repository client library (see stubs/ in the README): the folder class (folders and
 * cabinets). Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import java.util.ArrayList;
import java.util.List;

import com.seldevia.fc.client.impl.Repository;
import com.seldevia.fc.client.impl.Values;
import com.seldevia.fc.common.DfException;

/**
 * A folder or cabinet; its paths (r_folder_path) are computed by the repository when it is saved.
 */
public class DfFolder extends DfSysObject implements IDfFolder
{
    public int getFolderPathCount() throws DfException
    {
        return getValueCount("r_folder_path");
    }

    public String getFolderPath(int index) throws DfException
    {
        return getRepeatingString("r_folder_path", index);
    }

    /** The saved CURRENT objects linked in this folder, with the given attributes (all when null or empty). */
    public IDfCollection getContents(String attrNames) throws DfException
    {
        Repository repository = getRepository();
        List<String> ids = new ArrayList<String>();
        for (Repository.Obj o : repository.objects())
        {
            if (o.saved && repository.isCurrent(o) && Values.list(o.values.get("i_folder_id")).contains(getIdString()))
            {
                ids.add(o.id);
            }
        }
        return getDfSession().objectsCollection(ids, attrNames);
    }
}
