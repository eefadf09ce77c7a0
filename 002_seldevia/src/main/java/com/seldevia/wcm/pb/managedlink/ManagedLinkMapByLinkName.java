package com.seldevia.wcm.pb.managedlink;

import java.util.HashMap;

/**
 * Holds managed link details keyed by link name, and a later item with the same name replaces the
 * earlier one. getMapByName returns the live map, so changes made by callers change this object.
 */
public class ManagedLinkMapByLinkName {

    /**
     * Method add.
     * This is used to add the managed link item to the map.
     * @param newItem
     */
    protected void add(WcmManagedLinkDetails newItem) {
        m_mapByName.put(newItem.getName(), newItem); // Use link name as the map key. 
    }

    /**
     * Method getMapByName.
     * This is used to return the managed link map, keyed by managed link name.
     * @return HashMap
     */
    protected HashMap getMapByName() {
        return m_mapByName;
    }

    /**
     * Method containsName.
     * This is used to check whether the input managed link name is contained in the managed link map. 
     * @param managedLinkName
     * @return boolean
     */
    public boolean containsName(String managedLinkName) {
        return m_mapByName.containsKey(managedLinkName);
    }

    /**
     * Method getManagedLinkInfoByName.
     * This is used to get the managed link details it self using the managed link name.
     * @param managedLinkName
     * @return WcmManagedLinkDetails
     */
    public WcmManagedLinkDetails getManagedLinkInfoByName(String managedLinkName) {
        return (WcmManagedLinkDetails)m_mapByName.get(managedLinkName);
    }

    
    // this map is keyed using link name. 
    
    protected HashMap m_mapByName = new HashMap();
    
} // end of class ManagedLinkMapByLinkName
