package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.wcm.type.IWcmChannelFolder;
import com.seldevia.wcm.type.WcmFolder;

/**
 * This class represents the base PCM folder custom WDK object.
 * 
 */
public class PcmFolder extends WcmFolder implements IPcmFolder
{
   
	/**
	 * Gets the PCM main content folder.
	 * 
	 */
	public IDfFolder getContentFolder() throws DfException
	{
		// Stays null until the content folder has been found and fetched as an IWcmChannelFolder.
		IDfFolder contentFolder = null;

		// Get the portal content path of the current portal folder
		String conentPath = PcmUtil.getPortalContentPath(getFolderPath(0));

		// Get the IDfFolder instance that wraps the portal content folder.
		IDfFolder contentF = (IDfFolder)getSession().getObjectByPath(conentPath);

		// A missing content folder raises PCM_OBJECT_NOT_FOUND naming the path, so callers never
		// get null back.
		if (contentF == null)
		{
			throw new PcmException(getWcmAppContext().getLocale(),
				IPcmException.PCM_OBJECT_NOT_FOUND, conentPath, null, null);
		}

		// The folder is fetched again through the application context so the returned object is
		// the IWcmChannelFolder type, not the raw folder.
		contentFolder = (IWcmChannelFolder)getWcmAppContext().getObject(
			contentF.getObjectId(), IWcmChannelFolder.class.getName(), getSession());

		return contentFolder;
		
	}

	/**
	 * This method retrieves the descriptor ID object of a portal.
	 * 
	 * @return descriptor portal ID
	 */
	public IDfId getDescriptor() throws DfException
	{
		StringBuffer buf = new StringBuffer(128);
		// Matches objects of m_objectType directly in this folder whose name starts with this
		// folder's name. For folder "News", both "News" and "News.xml" match.
		buf.append(m_objectType).append(" where folder('").append(escapeDql(this.getFolderPath(0))).append(
			"') and object_name like '").append(escapeDql(getObjectName())).append("%'");

		return this.getSession().getIdByQualification(buf.toString());

	}

	// Doubles single quotes so the value can be used inside a DQL string literal
	protected static String escapeDql(String value)
	{
		// Null passes through unchanged. O'Brien becomes O''Brien.
		return (value == null) ? null : value.replace("'", "''");
	}

	/**
	 * Subclasses set this before calling getDescriptor to search for a different type.
	 */
	protected String m_objectType = "dm_document";

}
