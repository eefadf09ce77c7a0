package com.seldevia.wcm;

import com.seldevia.fc.client.IDfFormat;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmPublishingTemplate;
import com.seldevia.wcm.type.IWcmTypedObject;
import com.seldevia.wcm.type.WcmTemplateRelationInfo;
import com.seldevia.wcm.zip.IRenditionUnzip;
import com.seldevia.wcm.zip.IRenditionZip;
import com.seldevia.wcm.zip.RenditionZipUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class WcmZipUtil {
	
	/**
	 * Creates a publishing rendition for this document by merging its content into the first
	 * applicable publishing template. An exception is thrown if any error occurs. 
	 * 
	 * @param docObj			Content object that is to be published.
	 * @param renditionFormat	Format of the document content that is merged.
	 * @return boolean			true if a publishing template was applied, false if none is applicable
	 * 
	**/
	public static boolean createPublishingRendition(IWcmContent docObj, String renditionFormat) throws DfException, IOException
	{ 
		String publishingPath = "";
		String objectPath = "";
		String publishingTemplateFileExtension = "";

		IDfSession session = docObj.getSession();

		// determine the appropriate publishing template to use
		
		WcmTemplateRelationInfo.List publishingTemplates = docObj.getApplicablePublishingTemplateInfo();
		// Returning here happens before any temporary directory exists, so there is nothing to
		// clean up.
		if ((publishingTemplates==null) || (publishingTemplates.size()==0))
			// can't publish this document because no applicable publishing templates
			return false;
		else { // at least one applicable publishing template
			// determine the id
			IDfId publishingTemplateIdObj = ((WcmTemplateRelationInfo) publishingTemplates.get(0)).getId();
 
			// create 
			IWcmPublishingTemplate publishingObj = (IWcmPublishingTemplate) ((IWcmTypedObject) docObj).getWcmAppContext().getObject(publishingTemplateIdObj,
					IWcmPublishingTemplate.class.getName(), session);

			String publishingObjName = publishingObj.getObjectName();
			String objName = docObj.getObjectName();
			
			// determine the temporary directory
			String tempDirPath = ((IWcmTypedObject) docObj).getWcmAppContext().getTempDirectoryPath() 
			+ File.separator + TEMP_DIR_SUFFIX; 
			// The returned path is the one used from here on.
			tempDirPath = WcmUtil.createTemporaryDirectory(tempDirPath);
			
			// determine the format of the publishing template
			IDfFormat publishingFormatObj = publishingObj.getFormat() ;          
			String publishingTemplateFormatName = publishingFormatObj.getName();
			try	{
				publishingTemplateFileExtension = WcmFormatUtil.getFormatDosExt((((IWcmTypedObject) docObj).getWcmAppContext()),
						publishingTemplateFormatName);
			}
			catch (Exception e) {
				// ignored, the filename extension stays empty
			}
			
			// construct the path for the publishing template file
			publishingPath = tempDirPath + File.separator + publishingObjName + "." + publishingTemplateFileExtension ;
			// getFile's return value replaces the requested path and becomes the template path
			// used from here on.
			publishingPath = publishingObj.getFile(publishingPath);

			// construct the path for this document
			String originalObjectFilenameOnly = tempDirPath + File.separator + objName;
			try	{
				objectPath = originalObjectFilenameOnly + "." + WcmFormatUtil.getFormatDosExt((((IWcmTypedObject) docObj).getWcmAppContext()),
						renditionFormat );
			}
			catch (Exception e)	{
				// ignored, the path stays without a filename extension
			}
			// getFileEx's return value replaces the requested path and becomes the path of the
			// fetched rendition.
			objectPath = docObj.getFileEx(objectPath, renditionFormat, 0, false ); 
			// This keeps the fetched rendition path, because objectPath is reused for each archive
			// entry.
			String saveOriginalObjectPath = objectPath;

			// check if any original file has been changed
			boolean originalChanged = false;

			InternalFileInfo fInfo = new InternalFileInfo();
			fInfo.initPublishingTemplateLineInfo();
			fInfo.initOriginalLineInfo();
			
			// Any format other than "html" is handled as a zip archive of files.
			if (renditionFormat.equals("html") == false) {
				// a renditionFormat other than "html" means a zip archive file is needed to 
				// insert the right content
				boolean primaryRenditionFileOnly = true; // means insert content into primary rendition body/bodytext tag only
				boolean atLeastOneOriginalChanged = false; // means at least one of the original or all primary renditions changed
				
				// the zip file extract directory
				String extractDirPath = tempDirPath + File.separator + TEMP_DIR_SUFFIX_EXTRACT ;
				IRenditionUnzip unzipUtil = new RenditionZipUtil();
				
				// Check the operating system this program is running on 
				// zip renditions are not supported on Solaris, an exception will be thrown
				String osName = System.getProperty("os.name");
				// Solaris is rejected after the temporary directory has already been created.
				if (osName.equalsIgnoreCase("Solaris")) {
				    WcmException wcmException = new WcmException(((IWcmTypedObject) docObj).getResourceBundle(),
				            IWcmException.WCM_E_OPERATION_MERGE_NOTSUPPORTED, osName, "", "");
				    throw wcmException;
				}
				
				// unzip original file to one of the temporary directories
				unzipUtil.unzip(extractDirPath, objectPath);
				
				// get zip file info
				String primaryRenditionPathname = unzipUtil.getPrimaryRenditionFileName() ;
				String primaryPathname = unzipUtil.getPrimaryFileName()	;

				// primary rendition file name from zip file archive
				File fileObject = new File(primaryRenditionPathname); 
                String originalPrimaryRenditionFileName = fileObject.getName();
				String primaryRenditionFileName = originalPrimaryRenditionFileName;
				// remove extension from filename
				int dotIndex = primaryRenditionFileName.lastIndexOf(".");
				// The primary rendition name must contain a dot here. With no dot, dotIndex is -1
				// and substring throws.
				String primaryRenditionFileNameOnly = primaryRenditionFileName.substring(0, dotIndex);
				
				// determine if primary rendition only or all renditions will be used to 
				// insert content -- if rendition format is .htm or .html then all renditions
				// are used
				if (publishingTemplateFormatName.equals("htm") || publishingTemplateFormatName.equals("html")){
					primaryRenditionFileOnly = false;
				}

				StringBuffer pathname = null;
				StringBuffer filename = null;
				String fileExtension = "";
				
				// process all the files in the zip file archive
				int totalNumItems = unzipUtil.getTotal()	;
				for (int i = 0; i < totalNumItems; i++){
					pathname = new StringBuffer() ; // directory path
					filename = new StringBuffer() ; // filename
					fileExtension = "";

					// get/load a file from the zip file archive
					unzipUtil.getFileInfo(i, pathname, filename);
					
					// get file extension for a file from zip file archive
					dotIndex = filename.toString().lastIndexOf(".");

					// determine if we need to process this file
					if (primaryRenditionFileOnly){
						// only the primary rendition file in the default position
						// (without a pathname) is used to insert content
						if (!((pathname == null) || (pathname.length() == 0))){
							continue; // read next file in zip archive
						} else if (!filename.toString().equals(primaryRenditionFileName) ){
							continue; // read next file in zip archive
						}
						
						filename.toString().substring(0, dotIndex - 1);
					}

					// An extension is taken only when the dot is not the first character and at
					// least two characters follow it. Examples: "a.htm" gives "htm", while "a.c"
					// and ".htm" give none.
					if (dotIndex > 0 && dotIndex < filename.length() - 2) {
						fileExtension = filename.toString().substring(dotIndex+1);
					}

					fileExtension = fileExtension.toLowerCase();
					
					// some more determining:
					if (primaryRenditionFileOnly == false){
						if (!(fileExtension.equals(HTML_FILENAME_EXTENSION1) 
							|| fileExtension.equals(HTML_FILENAME_EXTENSION2))){
							// the extension isn't one that will be processed
							continue;
						}
					}

					// construct the original file path 
					objectPath = extractDirPath + File.separator;
					if ((pathname == null) || (pathname.length() == 0)){
						objectPath = objectPath + filename.toString();
					} else {
						objectPath = objectPath + pathname.toString() + File.separator + filename.toString();
					}
					
					// only files located inside the extract directory are processed
					if (!isInsideDirectory(extractDirPath, objectPath)) {
						continue; // read next file in zip archive
					}

					// build pathname for original file
					String originalObjectPath = objectPath; // holds this name until we're finished
					
					// we need to rename the file by appending "1" to it
					objectPath = objectPath + "1";
					
					// set the file information 
					fInfo.m_originalObjectFile = new File (originalObjectPath);
					File newObjectFile = new File (objectPath);
					boolean success = fInfo.m_originalObjectFile.renameTo(newObjectFile);
					if (success){
						if (Trace.WCMUTIL){
							Trace.println("WcmZipUtil getContent temporary file location: "
								+ fInfo.m_originalObjectFile.getPath() + " renamed");
						}
					}

					// set the file info with "original file" information
					fInfo.m_originalObjectFile = new File(objectPath);
					newObjectFile = new File(originalObjectPath);

					File publishingFile = new File(publishingPath);
					
					// merge contents of this file with corresponding publishing template file 
					// and any other original files changed
					try {
						originalChanged = mergeBodyWithTemplate(docObj, fInfo, newObjectFile, publishingFile);
					} catch (WcmException e) {
						// The error is rethrown with the template and document names as arguments.
						if (e.getErrorCode() == IWcmException.WCM_E_PUBLISH_TEMPLATE_DONOT_HAVE_BODYTEXT_TAG)	{
							WcmException wcmException = new WcmException(((IWcmTypedObject) docObj).getResourceBundle(), 
									IWcmException.WCM_E_PUBLISH_TEMPLATE_DONOT_HAVE_BODYTEXT_TAG, publishingObj.getObjectName(), objName, "");
							throw wcmException;
						}
						else {
							throw e;
						}
					}
					if (!atLeastOneOriginalChanged && originalChanged) atLeastOneOriginalChanged = true;

					// delete the original file
					boolean success1 = fInfo.m_originalObjectFile.delete();
					if (success1){
						if (Trace.WCMUTIL){
							Trace.println("WcmZipUtil.getContent temporary file location: "
									+ fInfo.m_originalObjectFile.getPath() + " created");
						}
					}

					// In primary-only mode, processing stops after the first merge that changed
					// content.
					if ( primaryRenditionFileOnly && atLeastOneOriginalChanged ) break;
					
					// reset the "line counting" variables
					fInfo.initOriginalLineInfo();

				} // for (int i = 0; i < totalNumItems; i++)

				// need to add new rendition to object 
				if (atLeastOneOriginalChanged) {

					// delete old original file
					fInfo.m_originalObjectFile  = new File (saveOriginalObjectPath);
					// This deletes the fetched archive so the rebuilt one can be written to the
					// same path.
					boolean success = fInfo.m_originalObjectFile.delete();
					if (success){
						if (Trace.WCMUTIL){
							Trace.println("WcmZipUtil.getContent temporary file location: " + fInfo.m_originalObjectFile.getPath() + " created");
						}
					}

					if (primaryRenditionFileOnly){
						// rename primary rendition filename replacing existing extension with 
						// the one associated with the published rendition/publishing template 
						primaryRenditionFileName = primaryRenditionFileNameOnly + "." + publishingTemplateFileExtension;
						primaryRenditionPathname = extractDirPath + File.separator + primaryRenditionFileName;
						fInfo.m_originalObjectFile = new File (extractDirPath + File.separator + originalPrimaryRenditionFileName);
						File newObjectFile = new File (primaryRenditionPathname);
						boolean success1 = fInfo.m_originalObjectFile.renameTo(newObjectFile);
						if (success1){
							if (Trace.WCMUTIL){
								Trace.println("WcmZipUtil getContent temporary file location: " + fInfo.m_originalObjectFile.getPath() + " renamed");
							}
						}
					} else {
						// zip rendition -- all files in directory prepped and ready to be zipped
						primaryRenditionPathname = extractDirPath + File.separator + primaryRenditionFileName;
					}
					// create zip file and add to docbase
					IRenditionZip zipUtil = new RenditionZipUtil();
					// The primary file name read from the unzipped archive is passed back so the
					// rebuilt archive keeps the same primary file.
					zipUtil.setPrimaryFileName(primaryPathname); 
					zipUtil.setPrimaryRenditionFileName(primaryRenditionPathname);
					zipUtil.setObjectID(docObj.getObjectId().toString());
					zipUtil.setObjectName(objName);
					zipUtil.setRenditionFormat("zip_pub_html");
					zipUtil.zip(extractDirPath, saveOriginalObjectPath);
					// The rebuilt archive is always added as format "zip_pub_html", whatever the
					// template format.
					docObj.addRenditionEx(saveOriginalObjectPath, "zip_pub_html", 0, "", true);

				} // if (atLeastOneOriginalChanged)
				
			} else { // renditionFormat is "html" which means the rendition
					 // is an html file without a corresponding defined zip file 
					
				// rename original object file to indicate it has already been "used"
				String originalObjectPath = objectPath;
				// This follows the same rename-aside step as for archive entries. The merged
				// output is written to saveOriginalObjectPath.
				objectPath = objectPath + "1";
				fInfo.m_originalObjectFile = new File (originalObjectPath);
				File newObjectFile = new File (objectPath);
				boolean success = fInfo.m_originalObjectFile.renameTo(newObjectFile);
				if (success){
					if (Trace.WCMUTIL){
						Trace.println("WcmZipUtil getContent temporary file location: " + fInfo.m_originalObjectFile.getPath() + " renamed");
					}
				}
				
				// create the "original file" information
				fInfo.m_originalObjectFile = new File(objectPath) ;
				newObjectFile = new File(originalObjectPath) ;
				
				File publishingFile = new File(publishingPath);
				
				try {
					originalChanged = mergeBodyWithTemplate(docObj, fInfo, newObjectFile, publishingFile);
				} catch (DfException e)
				{
					// need to clean up after error
					WcmUtil.deleteDirectoryTree(tempDirPath); 
					if (e.getErrorCode() == IWcmException.WCM_E_PUBLISH_TEMPLATE_DONOT_HAVE_BODYTEXT_TAG)
					{
						WcmException wcmException = new WcmException(((IWcmTypedObject) docObj).getResourceBundle(), 
								IWcmException.WCM_E_PUBLISH_TEMPLATE_DONOT_HAVE_BODYTEXT_TAG, publishingObj.getObjectName(), objName, "");
						throw wcmException; // "no body/bodytext tag" exception
					} else {
						throw e;
					}
				}

				// If nothing was merged from the original, no rendition is added, but true is
				// still returned.
				if (originalChanged){
					// need to add new "rendition" to object
					String newRenditionFormat = null;
					// An htm or html template yields a "pub_html" rendition. Any other template
					// yields a rendition in the template's own format.
					if ((publishingTemplateFormatName.equals("htm") || publishingTemplateFormatName.equals("html"))){
						newRenditionFormat = "pub_html";
					} else {
						newRenditionFormat = publishingTemplateFormatName;
					}
					docObj.addRenditionEx(saveOriginalObjectPath, newRenditionFormat, 0, "", true);
				}
			}

			// need to cleanup and delete temporary directory
			WcmUtil.deleteDirectoryTree(tempDirPath); 
			// true means a template was applied, not that a rendition was added.
			return true;
	   }
	}
	
/**
 * Merges content from the original document body or bodytext tag with the corresponding 
 * content from the publishing template. When no bodytext tag is found in the publishing
 * template, an exception is thrown.
 * @param docObj
 * @param fInfo
 * @param newObjectFile
 * @param publishingFile
 * @return true if at least one valid tag was merged
 * @throws DfException
 * @throws IOException
 */	 
private static boolean mergeBodyWithTemplate(IWcmContent docObj, InternalFileInfo fInfo,
		File newObjectFile, File publishingFile)	throws DfException, IOException
{
	String publishingLine = "";
	String lowerCaseLine = "";
	StringBuffer leftoverStr = new StringBuffer("");

	// These are single-element arrays so checkForValidTags can update the state, which persists
	// across template lines for one merge.
	boolean[] publishingInTitle = new boolean[1];
	boolean[] publishingInBodytext = new boolean[1];
	boolean[] findTitleTagBefore = new boolean[1];
	boolean[] findBodytextTagBefore = new boolean[1];
	boolean[] findTitleFromOriginal = new boolean[1];
	boolean[] findBodyFromOriginal = new boolean[1];

	boolean publishingFileAllDone = false;
	boolean originalChanged = false;
	
	boolean atLeastOneChange = false;

	publishingInTitle[0] = false;
	publishingInBodytext[0] = false;
	findTitleTagBefore[0] = false;
	findBodytextTagBefore[0] = false;
	findTitleFromOriginal[0] = false;
	findBodyFromOriginal[0] = false;

	FileInputStream fisOriginal = new FileInputStream(fInfo.m_originalObjectFile);
	BufferedReader originalIn = new BufferedReader(new InputStreamReader(fisOriginal));

	FileInputStream fisPublishing = new FileInputStream(publishingFile);
	BufferedReader publishingIn = new BufferedReader(new InputStreamReader(fisPublishing));

	FileOutputStream fos = new FileOutputStream(newObjectFile); 
	PrintWriter newOut =  new PrintWriter(fos); 

	// read first line from old "publishing format" file  
	publishingLine = publishingIn.readLine();

	if (publishingLine == null){
		publishingFileAllDone = true;
	} else {
		// increment the count for total number of lines have been read from publishing template
		fInfo.m_publishingTemplateLineCount++;
	}

	// copy the publishing template lines up to the title or bodytext line
	// found in a previous pass
	if (fInfo.m_publishingTemplateTitleLine != -1){
		// Replays template lines while the recorded title line number is greater than the number
		// of lines read so far. A value of -1 means no title line was recorded.
		while (fInfo.m_publishingTemplateTitleLine > fInfo.m_publishingTemplateLineCount && publishingFileAllDone == false){
			newOut.println(publishingLine);
			publishingLine = publishingIn.readLine();
			if (publishingLine == null){
				publishingFileAllDone = true;
			} else {    
				// mark this record in line number count
				fInfo.m_publishingTemplateLineCount++;
			}
		}
	} else if (fInfo.m_publishingTemplateBodytextLine != -1){
		// The same replay applies to the recorded bodytext line, used only when no title line was
		// recorded.
		while (fInfo.m_publishingTemplateBodytextLine > fInfo.m_publishingTemplateLineCount && publishingFileAllDone == false){
			newOut.println(publishingLine);
			publishingLine = publishingIn.readLine();
			if (publishingLine == null)	{
				publishingFileAllDone = true;
			} else {
				// mark this record in line number count
				fInfo.m_publishingTemplateLineCount++;
			}
		}
	}

	// loop all the lines in the old "publishing format" file
	while(!publishingFileAllDone) { // loop through publishing template file
		// once we know we have a bodytext tag we can quit looking for tags
		// and copy the rest of the publishing template
		if (findBodytextTagBefore[0] == true){
			// After </bodytext> has been seen, the rest of the template is copied without looking
			// for tags.
			newOut.println(publishingLine);
		} else {
			// have not yet determine if there is a body or bodytext tag
			// check for any valid tag to merge default title with original file
			// check for any valid bodytext tag to merge with original file
			originalChanged = checkForValidTags(fInfo, originalIn, newOut, publishingLine,
					leftoverStr, publishingInTitle, publishingInBodytext,
					findTitleTagBefore, findBodytextTagBefore,
					findTitleFromOriginal, findBodyFromOriginal); 
			if (atLeastOneChange==false && originalChanged) atLeastOneChange = true;
			
			// must reset originalIn to beginning of file for next template file line
			// we need to do this only in the case of title tag, when a title tag is found
			// and <title> was not found in original file , it is processed as a new line
			// from the original file.  (this isn't the case for bodytext tags)
			if (fInfo.m_resetOriginalIn){
				// The original file is re-read from the start only after a title search found no
				// <title in it. Otherwise the search would have consumed the lines that the body
				// search still needs.
				originalIn.close();
				originalIn = new BufferedReader(new InputStreamReader(new FileInputStream(fInfo.m_originalObjectFile)));
				fInfo.m_originalLineCount = 0;
				fInfo.m_resetOriginalIn = false;
			}
		}
		// read next "template" record
		publishingLine = publishingIn.readLine();
		if (publishingLine == null)	{
			publishingFileAllDone = true;
		} else {
			// mark number of record/line we've processed from template file
			fInfo.m_publishingTemplateLineCount++;
		}
	} // while(!publishingFileAllDone)

	// close the old files and update 
	originalIn.close();
	publishingIn.close();
	newOut.close();

	// Without a closed bodytext the merge fails even if a title was merged. All three files are
	// closed before the throw.
	if (findBodytextTagBefore[0] == false){
		// document not valid -- no body tag found/processed
		atLeastOneChange = false;
		WcmException e = new WcmException(((IWcmTypedObject) docObj).getResourceBundle(),
							IWcmException.WCM_E_PUBLISH_TEMPLATE_DONOT_HAVE_BODYTEXT_TAG);
		throw e; // "no body/bodytext tag" exception
	}

	return atLeastOneChange;
}	 
	 
private static boolean checkForValidTags(InternalFileInfo fInfo, BufferedReader originalIn,
		PrintWriter newOut, String textStr, StringBuffer leftoverStr,
		boolean[] inTitle, boolean[] inBodytext,
		boolean[] findTitleTagBefore, boolean[] findBodytextTagBefore,
		boolean[] findTitleFromOriginal, boolean[] findBodyFromOriginal)
	throws IOException
{
	boolean findAnyValidTag = false;
	String lowerCaseStr = textStr.toLowerCase() ;
	int startIndex = 0;

	// Title handling stops once a title has been closed in this merge, so at most one title is
	// merged.
	if ( findTitleTagBefore[0] == false ) {
		if  ( inTitle[0] == false ) {
			// The template must use "<title>" exactly with no attributes, matched without regard
			// to case. The original is matched on "<title" so attributes are allowed there.
			startIndex = lowerCaseStr.indexOf(HTML_TAG_TITLE);
			if ( startIndex != -1 ) {
				findAnyValidTag = true;
				inTitle[0] = true;
				fInfo.m_publishingTemplateTitleLine = fInfo.m_publishingTemplateLineCount;
				if ( startIndex > 0 ) {
					newOut.print(textStr.substring(0, startIndex));
				}
				newOut.print(HTML_TAG_TITLE);

				int len = startIndex + HTML_TAG_TITLE.length();
				int strLen = lowerCaseStr.length();

				if ( len == strLen )	{
					lowerCaseStr = "" ;
					textStr = "" ;
					newOut.print(System.getProperty("line.separator"));
				} else 	{
					lowerCaseStr = lowerCaseStr.substring(len, strLen ) ;
					textStr = textStr.substring(len, strLen ) ;
				}
				// The original's <title ...> text replaces the template's title text. If the
				// original has none, the template's own title text is kept.
				findTitleFromOriginal[0] = getTextFromOriginalFile(fInfo, HTML_TAG_TITLE_1STPART, originalIn, newOut,leftoverStr);
				if (findTitleFromOriginal[0] == false )	{
					fInfo.m_resetOriginalIn = true;
					}
				}
			}

			// process title tag
			if ( inTitle[0] == true ) {
				int endIndex = lowerCaseStr.indexOf(HTML_TAG_TITLE_END) ;
				if (endIndex != -1 )	{
					// Once the original supplied the title, the template's text up to </title> is
					// dropped.
					if ( findTitleFromOriginal[0] == false ) {
						// this text must come from publishing template
						newOut.print(textStr.substring(0, endIndex )) ;
					}
					newOut.print(HTML_TAG_TITLE_END);

					int len = endIndex + HTML_TAG_TITLE_END.length() ;
					int strLen = lowerCaseStr.length() ;
					if (len == strLen ) {
						lowerCaseStr = "";
						textStr = "";
						newOut.print(System.getProperty("line.separator"));
						} else 	{
							lowerCaseStr = lowerCaseStr.substring(len, strLen );
							textStr = textStr.substring(len, strLen );
						}
					inTitle[0] = false;
					findTitleTagBefore[0] = true; // need to mark this particular combined title tag has been found
				} else {
					// The template title spans several lines. Its lines are copied only when the
					// original had no title.
					if (findTitleFromOriginal[0] == false ) {
						newOut.println(textStr.substring(0));
					}
					lowerCaseStr = ""; // mark empty , nothing left to check
					textStr = ""; // mark empty , nothing left to check
				}
			}
		}

		// process body tag
		startIndex = -1; 
		if ( inBodytext[0] == false ) {
			startIndex = lowerCaseStr.indexOf(HTML_TAG_BODYTEXT);
			if ( startIndex != -1 ) {
				findAnyValidTag = true;
				inBodytext[0] = true;
				fInfo.m_publishingTemplateBodytextLine = fInfo.m_publishingTemplateLineCount;
				if ( startIndex > 0 ) {
					newOut.print(textStr.substring(0, startIndex));
					}

				int len = startIndex + HTML_TAG_BODYTEXT.length() ;
				int strLen = lowerCaseStr.length() ;
				if (len == strLen ) {
					lowerCaseStr = "";
					textStr = ""; 
				} else {
					lowerCaseStr = lowerCaseStr.substring(len, strLen );
					textStr = textStr.substring(len, strLen );
					}

				// The body comes from the original's <body ...> content. If there is no <body, the
				// whole <html ...> content is used instead.
				findBodyFromOriginal[0] = getTextFromOriginalFile(fInfo, HTML_TAG_BODY, originalIn, newOut,leftoverStr);
				if (findBodyFromOriginal[0] == false ) {
					findBodyFromOriginal[0] = getTextFromOriginalFile(fInfo, HTML_TAG_HTML, originalIn, newOut, leftoverStr);
					}
				}
			}

			if ( inBodytext[0] == true ) {
				int endIndex = lowerCaseStr.indexOf(HTML_TAG_BODYTEXT_END);
				if ( endIndex != -1 ) {
					int len = endIndex + HTML_TAG_BODYTEXT_END.length();
					int strLen = lowerCaseStr.length();

					// The <bodytext> and </bodytext> tags themselves are never written. Template
					// text inside them is written after the inserted original content.
					newOut.print(textStr.substring(0, endIndex));
					if ( len != strLen ) {
						newOut.println(textStr.substring(len));
						}

					inBodytext[0] = false;
					findBodytextTagBefore[0] = true;
				} else {
					// Template lines inside an open bodytext are copied as they are.
					newOut.println(textStr);
					}
				} else if (textStr.equals("") == false)	{
					newOut.println(textStr);
				}

			return findAnyValidTag;
	}
	
	 
private static boolean getTextFromOriginalFile(InternalFileInfo fInfo, String tagStr, BufferedReader originalIn,
		PrintWriter newOut, StringBuffer leftoverStr)
	throws IOException
{
	boolean findTag = false;
	boolean originalFileAllDone = false;
	String tagEndStr = "";
	String originalLine;
	String lowerCaseLine;
	boolean inTag = false;

	if ( tagStr.equals(HTML_TAG_TITLE_1STPART)) {
		tagEndStr = HTML_TAG_TITLE_END;
	} else if ( tagStr.equals(HTML_TAG_BODY)) {
		tagEndStr = HTML_TAG_BODY_END;
	} else if ( tagStr.equals(HTML_TAG_HTML)) {
		tagEndStr = HTML_TAG_HTML_END;

		// reopen the original file and skip to the line before the <html> tag, if known
		originalIn.close();
		originalIn = new BufferedReader(new InputStreamReader(new FileInputStream(fInfo.m_originalObjectFile)));
		fInfo.m_originalLineCount = 0;

		if(fInfo.m_originalHTMLLine != -1) {
			while(fInfo.m_originalHTMLLine -1 > fInfo.m_originalLineCount && originalFileAllDone == false) {
				originalLine = originalIn.readLine();
				if(originalLine == null) {
					originalFileAllDone = true;
				} else {    
					// mark this record in line number count
					fInfo.m_originalLineCount++;
				}
			}
		}
	}

	// Text left after an end tag from the previous search is scanned first, before any new line is
	// read.
	if (leftoverStr.length() == 0) {
		originalLine = originalIn.readLine();
		if (originalLine == null) {
			originalFileAllDone = true;
		} else {
			// mark this record in line number count
			fInfo.m_originalLineCount++;
		}
	} else {
		originalLine = leftoverStr.toString();
		leftoverStr.setLength(0);	// reset the buffer
	}

	while (originalFileAllDone == false) 
	{
		lowerCaseLine = originalLine.toLowerCase();
		// This records the first original line containing "<html". The <html fallback later uses
		// it to avoid rescanning from the top.
		if (fInfo.m_originalHTMLLine == -1) {
			int index = lowerCaseLine.indexOf(HTML_TAG_HTML);
			if (index != -1) {
				fInfo.m_originalHTMLLine = fInfo.m_originalLineCount;
			}
		}
		int startIndex = 0;

		if (inTag == false) {
			startIndex = lowerCaseLine.indexOf(tagStr);
			if (startIndex != -1) {
				findTag = true;
				inTag = true;

				// skip the start tag
				int index = lowerCaseLine.indexOf(HTML_TAG_END_CHAR, startIndex);
				// If the start tag's closing ">" is not on the same line, the rest of that line is
				// dropped and copying starts on the next line.
				if (index != -1) {
					int len = index + 1;
					int strLen = lowerCaseLine.length();
					if (len == strLen) {
						lowerCaseLine = "";
						originalLine = null;
					}
					else {
						lowerCaseLine = lowerCaseLine.substring(len, strLen);
						originalLine = originalLine.substring(len, strLen);
					}
				}
				else {
					lowerCaseLine = "";
					originalLine = null;
				}
			}
			else {
				lowerCaseLine = "";
				originalLine = null;
			}
		}

		if (inTag == true)
		{
			int endIndex = lowerCaseLine.indexOf(tagEndStr);
			if (endIndex != -1)
			{
				int len = endIndex + tagEndStr.length();
				int strLen = lowerCaseLine.length();
				if (len > 0){
					newOut.print(originalLine.substring(0, endIndex));
				}
				if (len != strLen){
					// Anything after the end tag on the same line is kept in leftoverStr for the
					// next search, not written now.
					leftoverStr.append(originalLine.substring(len));
				}
				break;              
			}
			else 
			{
				if(originalLine != null) {
					newOut.println(originalLine);
				}
			}
		}
		else
		{
			if(originalLine != null) {
				newOut.println(originalLine);
			}
		}

		originalLine = originalIn.readLine();
		if (originalLine == null) {
			originalFileAllDone = true;
		}
		else {
			// mark this record in line number count
			fInfo.m_originalLineCount++;
		}
	}

	if (tagStr.equals(HTML_TAG_HTML)) {
		originalIn.close();
	}

	return findTag;
	
}

private static boolean isInsideDirectory(String dirPath, String path) throws IOException
{
	String base = new File(dirPath).getCanonicalPath();
	// The trailing separator keeps a sibling such as "/tmp/extract2" from matching the base
	// "/tmp/extract" by prefix alone.
	if (!base.endsWith(File.separator)) {
		base = base + File.separator;
	}
	return new File(path).getCanonicalPath().startsWith(base);
}
	
	/**
	 * This class defines some fields used for file handling in the methods of this class. 
	**/
	private static class InternalFileInfo
	{
		/**
		 * This counts lines read from the template across merges. It is reset only by
		 * initPublishingTemplateLineInfo.
		 */
		protected int m_publishingTemplateLineCount;
		protected int m_publishingTemplateTitleLine;
		protected int m_publishingTemplateBodytextLine;
		/**
		 * This counts lines read from the original. It is reset per file and whenever the original
		 * is reopened.
		 */
		protected int m_originalLineCount;
		protected int m_originalHTMLLine;
		protected File m_originalObjectFile;
		/**
		 * This is set when the original had no title, and cleared after the caller reopens the
		 * original.
		 */
		protected boolean m_resetOriginalIn;

		/**
		 * Resets the line information of the publishing template. 
		**/
		protected void initPublishingTemplateLineInfo()
		{
			// this determines when we get to body tag, whether or not it 
			// occurs before a title tag
			m_publishingTemplateLineCount = 0; // count how many lines have been read from publishing template
			m_publishingTemplateTitleLine = -1; //  mark the line number found <title> in publishing template, -1 mean not found
			m_publishingTemplateBodytextLine = -1; // mark the line number found <bodytext> in publishing template, -1 mean not found
			}

		protected void initOriginalLineInfo()
		{
			m_originalLineCount = 0; // count how many lines have been read from original file
			m_originalHTMLLine = -1; // mark the line number found <html> in original, if -1, means not found
			m_resetOriginalIn = false; // need to reset original file set pointer to beginning of file -- only for title tag
		}
	}

private static String TEMP_DIR_SUFFIX_EXTRACT = "extract";
private static String TEMP_DIR_SUFFIX = "cr_rend" ;  

private static String HTML_FILENAME_EXTENSION1 = "htm";
private static String HTML_FILENAME_EXTENSION2 = "html";

// html tag definitions - do NOT assume any case when looking for tags in our loops
private static String HTML_TAG_TITLE = "<title>";
private static String HTML_TAG_TITLE_END = "</title>";
private static String HTML_TAG_TITLE_1STPART = "<title"; // for reading original file
private static String HTML_TAG_BODY = "<body"; // for reading original file
private static String HTML_TAG_BODY_END = "</body>";
private static String HTML_TAG_BODYTEXT = "<bodytext>";
private static String HTML_TAG_BODYTEXT_END = "</bodytext>";
private static String HTML_TAG_COMMENT = "<!--";
private static String HTML_TAG_COMMENT_END = "-->";
/**
 * The start tag of an original's <title or <body is taken to end at the first ">" after it.
 */
private static String HTML_TAG_END_CHAR = ">";
private static String HTML_TAG_HTML = "<html";
private static String HTML_TAG_HTML_END = "</html>";

}
