package com.seldevia.wcm;

import com.seldevia.fc.common.DfException;

import java.util.ArrayList;

/**
 * Callers receive a raw ArrayList; the signature fixes no element type for the link ids.
 */
public interface IWcmPromoteItem
{

    /**
     * gets the linkIds of the objects that are being promoted. This
     * method is relevant only in case of link candidates.
     * @return an ArrayList of the linkIds of the objects.
     * @exception DfException
     */
    public ArrayList getLinkIdsToPromote() throws DfException;

}
