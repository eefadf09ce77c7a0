/*
 * Contract for archiving a directory: set the metadata fields and primary file names first, then
 * call zip with the target directory and the archive path.
 */
package com.seldevia.wcm.zip;

public interface IRenditionZip
{
    public void		zip(String targetDirPath, String OutPutArchiveFile);
    public void 	setPrimaryFileName(String primaryFileName);
    public boolean 	setPrimaryRenditionFileName(String primaryRenditionFileName);
    public void 	setObjectID(String objectID);
    public void 	setObjectName(String objectName);
    public void 	setVersionNumber(String versionNumber);
    public void     setRenditionFormat(String renditionFormat );
}
