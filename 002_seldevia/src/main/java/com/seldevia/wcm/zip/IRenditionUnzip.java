/*
 * Contract for extracting an archive into a directory, then reporting the extracted files by index
 * along with the metadata fields; a flag controls whether a header file is handled separately.
 */
package com.seldevia.wcm.zip;

public interface IRenditionUnzip
{

    public int 		getTotal();
    public boolean  getFileInfo(int index, StringBuffer parent,StringBuffer fileName);
    public void 	unzip(String destDirPath, String InputArchivedFile);
    public String 	getPrimaryFileName();
    public String 	getPrimaryRenditionFileName();
    public String 	getObjectID();
    public String 	getObjectName();
    public String 	getVersionNumber();
    public String 	getRenditionFormat();
    public boolean 	getHandleHeaderFile();
    public void    	setHandleHeaderFile(boolean handleIt);
}
