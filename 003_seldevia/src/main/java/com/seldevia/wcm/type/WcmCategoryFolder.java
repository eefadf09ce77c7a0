package com.seldevia.wcm.type;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.WcmRelation;

import java.util.StringTokenizer;

public class WcmCategoryFolder extends WcmFolder implements IWcmCategoryFolder
{
    

    /**
     * Get all the auto_formats as a string array.
     * @return String[]
     * @throws DfException
     */
    public String[] getAllAutoFormats() 
    throws DfException 
    {
        // The repeating values are joined with commas and then split again. A value containing a
        // comma comes back as several entries, and empty values are dropped.
        return convertToStringArray(getAllRepeatingStrings("auto_formats", ","), ",");
    }

    /**
     * Get the count of the auto formats.
     * @return int count
     * @throws DfException
     */
    public int getAutoFormatsCount() 
    throws DfException 
    {
        // A single empty value counts as no formats, so a blank attribute reports 0.
        int count = getValueCount("auto_formats");
        if (count == 1)
        {
        	String autoFormat = getRepeatingString("auto_formats", 0);
        	if (autoFormat.equals(EMPTY_STRING))
        	{
        		count = 0;
        	}
        }
        return count;
    }

    /**
     * Get the CPS node name.
     * @return String node name.
     * @throws DfException
     */
    public String getCpsNodeName() 
    throws DfException 
    {
        return getString("cps_node_name");
    }

    /**
     * Get all the cps formats.
     * @return String[] format list.
     * @throws DfException
     */
    public String[] getCpsFormats() 
    throws DfException 
    {
        return convertToStringArray(getAllRepeatingStrings("cps_formats", ","), ",");
    }

    /**
     * Remove all the auto formats.
     * @throws DfException
     */
    public void removeAllAutoFormats() 
    throws DfException 
    {
            removeAll("auto_formats");
    }
    
    /**
     * Append an auto format.
     * @param format Format to append.
     * @throws DfException
     */
    public void appendAutoFormat(String format) 
    throws DfException 
    {
    	// Writing at the index equal to the current count appends the value. An empty list gets
    	// index 0.
    	int indx = getValueCount("auto_formats");
        setRepeatingString("auto_formats", indx, format);    	
    }

    /**
     * Get an auto format.
     * @param indx
     * @return String format
     * @throws DfException
     */
    public String getAutoFormat(final int indx) 
    throws DfException 
    {
        return getRepeatingString("auto_formats", indx);
    }

    /**
     * Set an auto format.
     * @param format
     * @param indx
     * @throws DfException
     */
    public void setAutoFormat(String format, int indx) 
    throws DfException 
    {
        setRepeatingString("auto_formats", indx, format);
    }

    /**
     * Set the CPS node name.
     * @param nodeName
     * @throws DfException
     */
    public void setCpsNodeName(String nodeName) 
    throws DfException 
    {
        setString("cps_node_name", nodeName);
    }
    
	/**
	* Get the objects that reference this category.
	* @return list of parent object IDs
	*/
	public IDfList usedBy() 
	throws DfException
	{
    	IDfSession session = getSession();
    	IDfList				idfList = new DfList();
    	String				myid = getString("r_object_id");		
    	IDfQuery		query = new DfQuery();
    	// Returns the parent_id of every CATEGORY relation whose child is this object.
    	String qryString = "select parent_id from dm_relation where child_id ='"+myid+"' and relation_name='"+WcmRelation.CATEGORY+"'";
    	query.setDQL(qryString);
		IDfCollection		collection = query.execute(session,IDfQuery.DF_READ_QUERY);
    	while (collection.next()){
	    			idfList.appendId(collection.getId("parent_id"));
	    }
		collection.close();
		return idfList;
	}

      private String[] convertToStringArray(String list, String delimiter)
	  {

		  if (list == null || delimiter == null)
			  return EMPTY_STRING_ARRAY;
		  String[] retArray = null;
		  StringTokenizer tokenizer = new StringTokenizer(list, delimiter, false);

		  // A null list or delimiter, or a list with no tokens, yields the shared empty array. The
		  // result is never null.
		  int tokenCount = tokenizer.countTokens();
		  if (tokenCount <= 0)
			  return EMPTY_STRING_ARRAY;
		  int inx = 0;
		  retArray = new String[tokenCount];

		  while (tokenizer.hasMoreTokens()) 
		  {
			  retArray[inx] = tokenizer.nextToken();
			  inx++;
		  }
		  return retArray;
	  }

  private static final String EMPTY_STRING = "";
  private static final String[] EMPTY_STRING_ARRAY = new String[0];


}
