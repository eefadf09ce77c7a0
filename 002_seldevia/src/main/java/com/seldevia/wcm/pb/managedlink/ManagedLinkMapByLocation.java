package com.seldevia.wcm.pb.managedlink;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmRelation;
import com.seldevia.wcm.pb.WcmPageBuilderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps three views: the inherited name map, a map keyed by location, and for each linked object
 * id the set of its managed link ids. remove updates only the last two. cleanUpNotUsedLinks clears
 * the name map afterwards.
 */
public class ManagedLinkMapByLocation extends ManagedLinkMapByLinkName {

    /**
     * Method add.
     * This is used to add the input managed link item into two maps, each keyed by link name, or linkLocation, respectively,
     * and to record its id in the set of managed links for the linked object.
     * @param newItem
     */
    public void add(WcmManagedLinkDetails newItem) {

        super.add(newItem);  // add it to the map keyed by managed link name.
        
        // add it to the map keyed by linked location name
        m_mapByLocation.put(newItem.getLocation(), newItem); 
        
        // Ids accumulate per linked object, and a repeated id is stored only once.
        String linkedObjId = newItem.getLinkedObjectId();
        String managedLinkId = newItem.getId();
        if(m_managedLinkLinkedObjectMapByObjectId.containsKey(linkedObjId))
        {
          HashSet  managedLinkSet = (HashSet)m_managedLinkLinkedObjectMapByObjectId.get(linkedObjId);
          managedLinkSet.add(managedLinkId);
        }
        else
        {
          HashSet  managedLinkSet = new HashSet();
          managedLinkSet.add(managedLinkId);
          m_managedLinkLinkedObjectMapByObjectId.put(linkedObjId, managedLinkSet); 
        }
    }
    
    /**
     * Method remove.
     * This is used to remove the item from the map keyed by linked location name, and its id from the
     * set of managed links for the linked object. The map keyed by managed link name is not changed.
     * @param item
     */
    public void remove(WcmManagedLinkDetails item) {
        m_mapByLocation.remove(item.getLocation());

        // remove from the set of managed links kept for the linked object.
        HashSet  managedLinkSet = (HashSet)m_managedLinkLinkedObjectMapByObjectId.get(item.getLinkedObjectId());
        // The linked object must have been added before. Otherwise get returns null and this
        // throws NullPointerException.
        managedLinkSet.remove(item.getId());
    }

    public boolean containsLocation(String location) {
        return m_mapByLocation.containsKey(location);
    }

    /**
     * Method getManagedLinkInfoByLocation.
     * This is used to get the managed link detail by the map keyed by the managed link location
     * @param linkLocation
     * @return WcmManagedLinkDetails
     */
    public WcmManagedLinkDetails getManagedLinkInfoByLocation(String linkLocation) {
        return (WcmManagedLinkDetails)m_mapByLocation.get(linkLocation);
    }

    /**
     * Method resetToNotInUse.
     * This is used to loop through the map keyed by managed link location, and reset them to "not in use".
     */
    public void resetToNotInUse() {
        long start = System.currentTimeMillis();
        
        // Only items currently held in the location map are reset.
        Set set = m_mapByLocation.keySet();
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            String tempName = (String)iter.next();
            WcmManagedLinkDetails managedLinkDetails = (WcmManagedLinkDetails)m_mapByLocation.get(tempName);
            managedLinkDetails.resetToNotInUse();// reset the boolean flag to false
        }
        
        if(Trace.WCMPAGEBUILDER) {
            long end = System.currentTimeMillis();
            Trace.println("ManagedLinkMapByLocation.resetToNotInUse(): " + (end - start) + " ms");
        }

    }

    /**
     * For each link not in use, removes its relation to the parent and drops it from the location
     * map and the id set. The parent-child relation to the linked object is removed only once that
     * object has no managed links left.
     */
    public void cleanUpNotUsedLinks(String parentId, IDfSession session) throws DfException {
        
        long start = System.currentTimeMillis();
        Set set = getMapByName().keySet();
        Iterator managedLinkNameIterator = set.iterator();
        ArrayList removedLinkNames = new ArrayList();  // this is to hold what has been removed.
        
        while (managedLinkNameIterator.hasNext()) {

            String managedLinkName = (String)managedLinkNameIterator.next();
            WcmManagedLinkDetails managedLinkDetails = (WcmManagedLinkDetails)getMapByName().get(managedLinkName);
            String managedLinkId = managedLinkDetails.getId();
            String linkedObjectId = managedLinkDetails.getLinkedObjectId();
            
            if(!managedLinkDetails.isInUse()) {
                
                // remove the managed link relation
                WcmPageBuilderUtil.removeManagedLinkRelation(session.getObject(new DfId(parentId)), session.getObject(new DfId(managedLinkId)));

                // remove from internal data structure.
                remove(managedLinkDetails); 

                // Names are removed from the name map after the loop, because removing them while
                // iterating its key set would throw ConcurrentModificationException.
                removedLinkNames.add(managedLinkName);
                
                Set managedLinksSetForCurrentObjectId = (Set)m_managedLinkLinkedObjectMapByObjectId.get(linkedObjectId);
                // This relies on remove() having run first, so the last link of an object leaves
                // an empty set.
                if(managedLinksSetForCurrentObjectId.size() == 0) {
                    
                    // remove the parent-child relationship only when the linked object has no more corresponding managed links.
                    WcmPageBuilderUtil.removeParentChildRelation(session.getObject(new DfId(parentId)), session.getObject(new DfId(linkedObjectId)));
 
                }
                    
                
            }

        } // end of while loop

        // now remove those unUsed links from the map keyed by link name.
        Iterator removedLinkNamesIterator = removedLinkNames.iterator();
        while (removedLinkNamesIterator.hasNext()) {
            String managedLinkNameToRemove = (String)removedLinkNamesIterator.next();
            getMapByName().remove(managedLinkNameToRemove);
        }

        if (Trace.WCMPAGEBUILDER) {
            long end = System.currentTimeMillis();
            Trace.println("ManagedLinkMapByLocation.cleanUpNotUsedLinks(): " + (end - start) + " ms");
        }

    } // end of method cleanUpNotUsedLinks()

    /**
     * Method resetComponentLinkRelation.
     * This is used to make sure that the link relations for components have a label of "##component##",
     * while relations for other links have no such label.
     * NOTE that this label information is set as a prefix of the description value for dm_relation.
     * @param parentId
     * @param componentHS : all the components associated with the page/asset.
     * @param session
     * @throws DfException
     */
    public void resetComponentLinkRelation(String parentId, Set componentHS, IDfSession session) throws DfException {
        // Sorts linked objects into components and other links by location, then relabels their
        // relations. Component relations not yet prefixed get "##component##". Other relations
        // lose that prefix.
        long start = System.currentTimeMillis();
        Set set = getMapByName().keySet();
        Iterator iter = set.iterator();
        String componentChronicleIdList = "";
        String linkChronicleIdList = "";   
        while (iter.hasNext()) {
            String tempName = (String)iter.next();
            WcmManagedLinkDetails managedLinkDetails = (WcmManagedLinkDetails)getMapByName().get(tempName);
            String linkId = managedLinkDetails.getLinkedObjectId();
            IDfSysObject obj = (IDfSysObject)session.getObject(new DfId(linkId));
            // child_id is compared with chronicle ids rather than object ids, so every version of
            // a linked object maps to the same value.
            String linkChronicleId = obj.getChronicleId().getId();

            // see whether the link location is contained in the component location set
            if(componentHS.contains(managedLinkDetails.getLocation()))
            {
                // this is a real component for current page or asset.
                if(componentChronicleIdList.length() == 0)
                  componentChronicleIdList = "(" + quoteDqlString(linkChronicleId);
                else
                  componentChronicleIdList += "," + quoteDqlString(linkChronicleId);
            }
            else
            {
                if(linkChronicleIdList.length() == 0)
                  linkChronicleIdList = "(" + quoteDqlString(linkChronicleId);
                else
                  linkChronicleIdList += "," + quoteDqlString(linkChronicleId);
            }
        }      

        // A list stays empty when no link falls in its group, and then its query is not run. Two
        // ids A and B give ('A','B').
        if(componentChronicleIdList.length() > 0)
          componentChronicleIdList += ")";  
        if(linkChronicleIdList.length() > 0)
          linkChronicleIdList += ")";  
        // now construct query to get the component relations not yet labelled
        if(componentChronicleIdList.length() > 0)
        {
            String compQry = "Select r_object_id, description from dm_relation where relation_name = '" + 
            WcmRelation.PAGE_BUILDER_LINK.toString() + "' and parent_id = " +
            quoteDqlString(parentId) + " and child_id in " + componentChronicleIdList + " and description not like '" + "##component##" + "%'";

            IDfQuery query = (IDfQuery)new DfQuery();
            query.setDQL(compQry);
            IDfCollection qryCollection = query.execute(session, IDfQuery.DF_READ_QUERY);

            while(qryCollection.next())
            {
                String relationId = qryCollection.getString("r_object_id");
                String descriptor = qryCollection.getString("description");
                IDfPersistentObject obj = session.getObject(new DfId(relationId));
                // After this prefix, the relation matches the like '##component##%' test used for
                // non-component links.
                obj.setString("description", "##component##" + descriptor);
                obj.save();  
            }
            qryCollection.close();
        }

        // now construct query to get the link relations still labelled as components
        if(linkChronicleIdList.length() > 0)
        {
            String linkQry = "Select r_object_id, description from dm_relation where relation_name = '" + 
            WcmRelation.PAGE_BUILDER_LINK.toString() + "' and parent_id = " +
            quoteDqlString(parentId) + " and child_id in " + linkChronicleIdList + " and description like '" + "##component##" + "%'";
            IDfQuery linkQuery = (IDfQuery)new DfQuery();
            linkQuery.setDQL(linkQry);
            IDfCollection linkCollection = linkQuery.execute(session, IDfQuery.DF_READ_QUERY);

            while(linkCollection.next())
            {
                String relationId = linkCollection.getString("r_object_id");
                String descriptor = linkCollection.getString("description");
                IDfPersistentObject obj = session.getObject(new DfId(relationId));
                // replaceFirst takes a regex. "##component##" has no special characters, so it
                // removes the first literal occurrence, which the like filter places at the start.
                obj.setString("description", descriptor.replaceFirst("##component##", ""));
                obj.save();  
            }
            linkCollection.close();
        }

        if(Trace.WCMPAGEBUILDER) {
            long end = System.currentTimeMillis();
            Trace.println("ManagedLinkMapByLocation.resetComponentLinkRelation(): " + (end - start) + " ms");
        }

    }
    
    private static String quoteDqlString(String value) {
        // Doubles single quotes for DQL, for example O'Brien becomes 'O''Brien'. String.valueOf
        // turns null into 'null'.
        return "'" + String.valueOf(value).replaceAll("'", "''") + "'";
    }

    private HashMap m_mapByLocation = new HashMap();
    private HashMap m_managedLinkLinkedObjectMapByObjectId = new HashMap();
    
} // end of class ManagedLinkMapByLocation
