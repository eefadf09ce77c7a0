/*
 * Declares a folder type, extending IDfFolder, that holds an indexed list of auto formats plus CPS
 * formats and a CPS node name. The auto format list is read whole, by count or by index, and is
 * changed by clearing it, appending to it or replacing one index; usedBy returns an IDfList.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;

public abstract interface IWcmCategoryFolder
  extends IDfFolder
{
  public abstract String[] getAllAutoFormats()
    throws DfException;
  
  public abstract int getAutoFormatsCount()
    throws DfException;
  
  public abstract String[] getCpsFormats()
    throws DfException;
  
  public abstract String getCpsNodeName()
    throws DfException;
  
  public abstract void removeAllAutoFormats()
    throws DfException;
  
  public abstract void appendAutoFormat(String format)
    throws DfException;
  
  public abstract String getAutoFormat(int index)
    throws DfException;
  
  public abstract void setCpsNodeName(String nodeName)
    throws DfException;
  
  public abstract void setAutoFormat(String format, int index)
    throws DfException;
  
  public abstract IDfList usedBy()
    throws DfException;
}
