package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;

/**
 * Interface describing an entitlement filter which is responsible
 * for creating PcmEntitlement object(s).
 */
public interface IPcmEntitlementFilter
{
	/**
	 * Creates entitlement objects for a given user/group/user_role.
     * @return Returns an entitlement object id or NULLID if no objects were created.
	 * @throws PcmException
     */
	IDfId createEntitlement() throws PcmException;
}
