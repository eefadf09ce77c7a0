package com.seldevia.wcm.type;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmEditingApp;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;
import com.seldevia.wcm.WcmObjectKind;
import com.seldevia.wcm.WcmRelation;
import com.seldevia.wcm.WcmRelationUtil;
import com.seldevia.wcm.WcmUtil;

import java.io.ByteArrayInputStream;

/**
 * Implementation of the <code>IWcmLayoutTemplate, IWcmPreviewTemplate, IWcmPublishingTemplate</code> interface.
 */
public class WcmTemplates extends WcmDoc implements IWcmLayoutTemplate, IWcmPublishingTemplate,
    IWcmPreviewTemplate, IWcmInstructions, IWcmFolderMap
{
  /**
   * The chunk size used when reading content pages. Each read asks for at most this many bytes, or
   * fewer if fewer remain.
   */
  private static final int BUFFER_SIZE = 4096;

    /**
     * Removes relation from the destination that this object inherits from the parent.
     * It overrides DfSysObject.copyObject().
     *
     * @param destinationID Folder DfId to copy this object into.
     * @return The new dfid
     * @exception DfException when operation fails.
     */
    public IDfId copyObject(IDfId destinationID) throws DfException
    {
        // The copy is refetched by id, and its parent relatives under each of the three template
        // relation kinds are removed. WcmRulesTemplate removes one more kind after this returns.
        IDfId retId = super.copyObject(destinationID);
        IDfSysObject sysObject = (IDfSysObject) getSession().getObject(retId);

        // remove parent relatives of layout template relation
        WcmRelationUtil.removeParentRelatives(sysObject, WcmRelation.LAYOUT_TEMPLATE, true);

        // remove parent relatives of publishing template relation
        WcmRelationUtil.removeParentRelatives(sysObject, WcmRelation.PUBLISHING_TEMPLATE, true);

        // remove parent relatives of preview template relation
        WcmRelationUtil.removeParentRelatives(sysObject, WcmRelation.PREVIEW_TEMPLATE, true);

        return retId;
    }

  /**
   * Links this object into the folder identified by destinationFolderId, failing if an object
   * with the same name already exists there.
   *
   * @param destinationFolderId Folder DfId to mirror this object into.
   * @param bTurnOnTransaction  Not used.
   * @exception DfException When the name is not unique or the operation is unsuccessful.
   */
  public void mirror(IDfId destinationFolderId, boolean bTurnOnTransaction) throws DfException
  {
      // The uniqueness check comes before linking, so a name clash throws
      // WCM_E_NAME_ALREADY_EXISTS and leaves the folder unchanged.
      String name = getObjectName();
      IWcmFolder folderObj = (IWcmFolder) getWcmAppContext().getObject(destinationFolderId,
          IWcmFolder.class.getName(), getSession());

      // Passing null leaves no object out, so this object already being linked into the folder
      // also counts as a clash.
      if (!folderObj.isDocNameUnique(name, null))
      {
          WcmException e = new WcmException(getResourceBundle(),
              IWcmException.WCM_E_NAME_ALREADY_EXISTS, name, folderObj.getObjectName(), "");
          throw e;
      }

        // The object is linked, not copied, so the same object appears in both folders.
        super.link(destinationFolderId.toString());

      // saveLock writes the link change. bTurnOnTransaction has no effect here.
      saveLock();

  } // mirror(),

  /**
   * Unlinks this object from the given folder.
   *
   * @param folderId Folder DfId to unlink this object from.
   * @param bTurnOnTransaction Not used.
   * @exception DfException When the operation is unsuccessful.
   */
  public void removeMirror(IDfId folderId, boolean bTurnOnTransaction) throws DfException
{
      // Unlinking makes no check that the object is linked into the folder or will remain in
      // another one.
      super.unlink(folderId.toString());

    saveLock();

  } // removeMirror()

  /**
   * Gets the editing application for this object.
   *
   * @return <code>WcmEditingApp.REGULAR_EDITOR</code> for templates
   * @exception DfException when operation fails.
   */
  public WcmEditingApp getEditingApp() throws DfException
  {
    return WcmEditingApp.REGULAR_EDITOR;
  }

  /**
   * Does nothing for templates.
   *
   * @param appType Intended editor to be given.
   * @exception DfException when operation fails.
   */
  public void assignEditingApp(WcmEditingApp appType) throws DfException
  {
  }

  /**
   * Does nothing for templates.
   *
   * @exception DfException when operation fails.
   */
  public void removeAssignedEditingApp() throws DfException
  {
  }

  /**
   * After checkin:
   * <ul>
   * <li>sets the controlling application
   * <li>sets a_is_template to true
   * <li>removes the xml header at page one for rules templates and folder maps
   * <li>saves the object
   * </ul>
   *
   * @exception DfException when operation fails.
   */
  public void performPostCheckin() throws DfException
  {
    // Attributes are set and the header page is removed first, then one smartSave at the end
    // stores all of it together.
    setControllingApp();

    setBoolean ("a_is_template",true);

    WcmObjectKind objectKind = null;
    // The kind is looked up by object id through the app context, not taken from this object's
    // Java class.
    objectKind = WcmUtil.getObjectKind(getWcmAppContext(), getObjectId());

    // Only rules templates and folder maps lose the header page. Other kinds keep all their pages.
    if (objectKind == WcmObjectKind.RULES_TEMPLATE ||
        objectKind == WcmObjectKind.WCM_FOLDER_MAP)

    {
        // Page indexes start at 0, so this targets the second page.
        removeContentPageHeader(1);
    }

    smartSave();
  }

 /**
   * Removes the content page at pageIndex if it holds a DFC-created xml header.
   */
  private void removeContentPageHeader (int pageIndex)
    throws DfException
  {
    // Index 1 needs at least two pages. With only one page nothing is read or removed.
    if ((pageIndex + 1) > getPageCount() )
      {
    return;
      }

    ByteArrayInputStream inputStream = getContentEx (null, pageIndex);
    byte buffer[] = new byte[BUFFER_SIZE];
    // A null stream or an empty page leaves the page in place.
    if ( inputStream == null )
    {
      return;
    }

    // For a ByteArrayInputStream, available() is the number of bytes left, which here is the whole
    // page.
    int fileSize = inputStream.available();
    if (fileSize == 0)
    {
      return;
    }

    StringBuffer strBuf = new StringBuffer(fileSize);

      while (fileSize > 0)
          {
              // Example: a 10000-byte page is read as 4096, 4096 and then 1808 bytes.
              int bytesRead = inputStream.read(buffer, 0, Math.min(BUFFER_SIZE, fileSize));
              if (bytesRead == -1)
              {
                  // A return of -1 means end of stream, so the loop stops even if fileSize is
                  // still above zero.
                  break;
              }

              String tmpStr = new String(buffer, 0, bytesRead);
              strBuf.append(tmpStr);

              fileSize = fileSize - bytesRead;
          }

    //check if the page contains a DFC-created header
    String strContent = strBuf.toString();

    // The page counts as a DFC-created header if any one of these tags appears. The search stops
    // at the first tag found.
    String[] indexTag = { "<version>", "</version>",
                          "<rootelement>", "</rootelement>",
                          "<prologue>", "</prologue>" };

    int startIndex = 0;
    boolean isDFCCreateHeaderFile = false;

    for (int i = 0; i < indexTag.length; i++)
    {
      int index = strContent.indexOf(indexTag[i], startIndex);
      if (index != -1)
      {
        startIndex = index + indexTag[i].length();
        isDFCCreateHeaderFile = true;
        break;
      }
    }

    // Removal also needs the XML declaration test, and that test reads page 0.
    if (isDFCCreateHeaderFile && lookupXMLHeader(0))
    {
        // The whole page is removed, not just the header text inside it.
        removeContent(pageIndex);
    }
  }

  /**
  * Tests if the content page starts with an XML declaration.
  */
  private boolean lookupXMLHeader(int pageIndex) throws DfException
  {
      ByteArrayInputStream inputStream = getContentEx(null, pageIndex);
      byte buffer[] = new byte[BUFFER_SIZE];
        String strContent = null;
      if ( inputStream == null )
      {
          return false;
      }

      int fileSize = inputStream.available();
      if (fileSize == 0)
      {
          return false;
      }

      StringBuffer strBuf = new StringBuffer(fileSize);

      while (fileSize > 0)
      {
          int bytesRead = inputStream.read(buffer, 0, Math.min(BUFFER_SIZE, fileSize));
        if (bytesRead == -1)
        {
              break;
        }

          String tmpStr = new String(buffer, 0, bytesRead);
          strBuf.append(tmpStr);

          fileSize = fileSize - bytesRead;
      }

      //check if the page starts with an xml declaration
      strContent = strBuf.toString();
    // Lowercasing lets "<?XML" match too. Both "<?xml" and "<? xml" are accepted, but any leading
    // whitespace makes the test false.
    String strContentSmall = strContent.toLowerCase();

    if (strContentSmall.startsWith("<? xml") ||
        strContentSmall.startsWith("<?xml"))
    {
        return true;
    }
    return false;
    }

    /**
     * Deletes this version, resetting the default ACL first if the user lacks delete
     * permission and ACL enforcement on delete is on.
     *
     * @throws DfException
     */
    public void deleteThisVersion()
        throws DfException
    {
        int permission = getPermit();

        // Unless the permit equals DELETE_PERMISSION exactly and enforcement is on, the default
        // ACL is applied and saved before the delete.
        if (permission != DELETE_PERMISSION && m_bDeleteEnforceACL)
        {
              setDefaultACL();
              save();
          }
          super.deleteObject(false);
    }

}
