/*
 * Holds one managed link's repository id, name, stored location and the id of the object it
 * resolves to, plus an in-use flag. Both convertors create these entries, mark them in use and add
 * them to their caches. The flag is only set through markInUse and cleared through
 * resetToNotInUse, so a caller can reset it, run a conversion, and then read which links were
 * used.
 */
package com.seldevia.wcm.pb.managedlink;

public class WcmManagedLinkDetails
{

    /**
     * Constructor
     * 
     * @param managedLinkId
     *        String
     * @param managedLinkName
     *        String
     * @param managedLinkLocation
     *        String
     * @param linkedObjectId
     *        String
     */
    public WcmManagedLinkDetails(String managedLinkId, String managedLinkName,
            String managedLinkLocation, String linkedObjectId)
    {
        super();
        m_managedLinkId = managedLinkId;
        m_managedLinkName = managedLinkName;
        m_managedLinkLocation = managedLinkLocation;
        m_linkedObjectId = linkedObjectId;
    }

    public String getId()
    {
        return m_managedLinkId;
    }

    public String getName()
    {
        return m_managedLinkName;
    }

    public String getLocation()
    {
        return m_managedLinkLocation;
    }

    public void markInUse()
    {
        m_inUse = true;
    }

    public void resetToNotInUse()
    {
        m_inUse = false;
    }

    public boolean isInUse()
    {
        return m_inUse;
    }

    public String getLinkedObjectId()
    {
        return m_linkedObjectId;
    }

    private String m_managedLinkId = null;

    private String m_managedLinkName = null;

    private String m_managedLinkLocation = null;

    /**
     * Starts false; a new entry counts as used only after markInUse.
     */
    private boolean m_inUse = false;

    private String m_linkedObjectId = null;
}
