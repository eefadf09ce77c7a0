package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.pcm.portlet.PcmRelation;
import com.seldevia.pcm.portlet.PcmRelationUtil;
import com.seldevia.wcm.type.IWcmChannel;
import com.seldevia.wcm.type.IWcmConfig;

import java.util.ArrayList;

/**
 * This class represents the Portal Folder custom WDK object.
 * 
 */
public class PcmPortalFolder extends PcmFolder implements IPcmPortalFolder
{
   
   
	public IDfId getPortletPolicyId() throws DfException
	{
		// The policy ID is kept in the portlet_policy_id attribute of the folder.
		return getId("portlet_policy_id");
	}

	public void setPortletPolicyId(IDfId policyId) throws DfException
	{
		setId("portlet_policy_id", policyId);

	}

	/**
	 * Gets the default publish states for all the portlets of the current portal.
	 * 
	 */
	public String[] getPublishStates() throws DfException
	{
		IDfId policyId = getPortletPolicyId();

		// With no policy the result is null, not an empty array.
		if ((policyId == null) || policyId.isNull())
		{
			return null; // No explicitly defined portlet publish states
		}
		else
		{
			// Get the list of allowed publish states of the current folder
			IDfSysObject policyObj = (IDfSysObject)getSession().getObject(policyId);

			// State 0 of the policy is never returned. A policy with one state or none therefore
			// yields null.
			int nState = policyObj.getValueCount("state_name");

			if (nState > 1)
			{
				// For states S0, S1 and S2 the result is [S1, S2, active symbol]. The configured
				// active symbol is always added last.
				ArrayList publishStates = new ArrayList(nState);

				// the first state is not a publish state, thus it is omitted
				for (int i = 1; i < nState; i++)
				{
					publishStates.add(policyObj.getRepeatingString("state_name", i));
				}

				IWcmConfig wcmConfig = getWcmAppContext().getConfig(getSession());
				publishStates.add(wcmConfig.getActiveSymbol());

				return (String[])publishStates.toArray(new String[publishStates.size()]);

			}
			else
			{
				return null;
			}
		}

	}

	/**
	 * Gets the name of the corresponding cabinet tree in WCM, <code>null</code> if there is none.
	 * 
	 * @return the cabinet name
	 * @throws DfException
	 */
	public String getLinkedWebCabinetName() throws DfException
	{
		// Null means no PCM_PORTAL_WEBCABINET relation exists for this portal.
		IDfId portalLinkedWebCabinetId = PcmRelationUtil.getChildRelative(PcmRelation.PCM_PORTAL_WEBCABINET,
			this);

		if (portalLinkedWebCabinetId == null)
		{
			return null;
		}
		else
		{
			IWcmChannel linkedCabinet = (IWcmChannel)getWcmAppContext().getObject(
				portalLinkedWebCabinetId, IWcmChannel.class.getName(), this.getSession());

			return linkedCabinet.getObjectName();

		}
	}

	/**
	 * Gets the IDs of the portlets in the current portal portlet folder.
	 * 
	 * @param strState -
	 *           portlet version label. When <code>null</code>, only current versions are returned
	 * 
	 */
	public IDfList getPortlets(String strState) throws DfException
	{
		IDfList portletIds = new DfList(3);
		// Create the DQL statement
		StringBuffer dql = new StringBuffer("SELECT r_object_id FROM pcm_portlet");

		if (strState != null)
		{
			// With a state, (ALL) also searches non-current versions, so a label held by an older
			// version still matches.
			dql.append(" (ALL)");
		}

		// FOLDER(ID(...)) only matches objects filed directly in this folder, not in its
		// subfolders.
		dql.append(" WHERE FOLDER(ID('").append(this.getObjectId().getId()).append("'))");

		if (strState != null)
		{
			dql.append(" AND ANY r_version_label='").append(escapeDql(strState)).append('\'');
		}

		IDfQuery qry = new DfQuery();
		qry.setDQL(dql.toString());

		IDfCollection collection = null;

		try
		{
			collection = qry.execute(getSession(), 1);

			while (collection.next())
			{
				String strId = collection.getString("r_object_id");

				// Rows without an ID are skipped, so the list can be shorter than the result set.
				if (strId != null)
				{
					portletIds.appendId(new DfId(strId));
				}

			}
		}
		finally
		{
			// The collection is closed even when iteration throws. It is null only if execute
			// failed.
			if (collection != null)
			{
				collection.close();
			}
		}

		return portletIds;

	}

	/**
	 * Gets the IDs of all targets associated with the current portal folder.
	 * 
	 */
	public IDfList getTargets() throws DfException
	{
		IDfList targetIds = new DfList(3);

		IDfCollection collection = null;

		IDfQuery qry = new DfQuery();
		qry.setDQL("SELECT r_object_id FROM pcm_deployment_target WHERE FOLDER(ID('"
			+ getObjectId().getId() + "'))");

		try
		{
			collection = qry.execute(getSession(), 1);

			while (collection.next())
			{
				String strId = collection.getString("r_object_id");

				if (strId != null)
				{
					targetIds.appendId(new DfId(strId));
				}

			}
		}
		finally
		{
			if (collection != null)
            {
                collection.close();
            }
		}

		return targetIds;
	}


	/**
	 * Gets the descriptor object id.
	 * 
	 */
	public IDfId getDescriptor() throws DfException
	{
		// The descriptor is searched as pcm_portal. The field keeps this value for later calls on
		// this instance.
		this.m_objectType = "pcm_portal";

		return super.getDescriptor();

	}
	
	public void synchronize(boolean bFull) throws DfException
    {
       IDfList targets = getTargets();
       
       // Targets are synchronized one at a time in query order. An exception from one target stops
       // the rest.
       for (int i = 0, nTarget = targets.getCount(); i < nTarget; i++)
       {
          IDfId targetId = targets.getId(i);        
          IPcmDeploymentTarget target = (IPcmDeploymentTarget)getWcmAppContext().getObject(targetId, 
                IPcmDeploymentTarget.class.getName(), getSession());
          
          target.synchronize(this.getObjectId(), bFull);
       }      
       
    }
}
