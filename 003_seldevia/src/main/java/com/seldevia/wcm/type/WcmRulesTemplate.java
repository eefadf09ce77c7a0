package com.seldevia.wcm.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmEditingApp;
import com.seldevia.wcm.WcmRelation;
import com.seldevia.wcm.WcmRelationUtil;

/**
 * Implementation of the <code>IWcmRulesTemplate</code> interface.
 */
public class WcmRulesTemplate extends WcmTemplates implements IWcmRulesTemplate
{
    /**
     * Removes source relations from the destination. Overrides super class copyObject() to remove
     * some of the relations.
     *
     * @param destinationID Folder DfId to copy this object into.
     * @return The new dfid
     * @exception DfException when operation fails.
     */
    public IDfId copyObject(IDfId destinationID) throws DfException
    {
        // The super call already removes the layout, publishing and preview relations from the
        // copy. This override adds removal of the rules template relation.
        IDfId retId = super.copyObject(destinationID);
        // The copy is loaded by id as an IWcmRulesTemplate, so the relation removal below acts on
        // the new object and not on this one.
        IWcmRulesTemplate rulesObject = (IWcmRulesTemplate) getWcmAppContext().getObject(retId,
            IWcmRulesTemplate.class.getName(), getSession());

        // remove parent relatives of rules template relation
        WcmRelationUtil.removeParentRelatives(rulesObject, WcmRelation.RULES_TEMPLATE, true);

        // The id of the copy is returned, not this object's id.
        return retId;
    }

    /**
     * Returns all immediate Content Templates linked to this Rules Template.
     *
     * @param currentVersionOnly switch for returning the current version (true) or children of all
     * versions (false).
     * @return List of information objects for linked Content Templates.
     * @exception DfException when operation fails.
     */
    public WcmTemplateRelationInfo.List getAllReferencedContentTemplatesInfo(boolean currentVersionOnly)
        throws DfException
    {
        // currentVersionOnly is passed straight through to WcmRelationUtil.
        return (WcmRelationUtil.getAllTemplatesParentsInfo(this, currentVersionOnly, true));
    }

    /**
     * Returns the ID of a Content Template linked to this Rules Template that is checked out by
     * the current user and is to be edited with the Rules Template Editor.
     *
     * @return ID of Content Template that needs to be edit with Rules Template Editor, or null
     * @exception DfException if operation is unsuccessful.
     */
    public IDfId getContentTemplateLockedByRulesEditor() throws DfException
    {
        // get all Content templates linked to this rules template
        WcmTemplateRelationInfo.List list = getAllReferencedContentTemplatesInfo(true);
        // A null or empty list returns null without loading any template.
        if (list != null && list.size() > 0)
        {
            WcmTemplateRelationInfo info;
            int i;
            // first look for exact mapping: a checked out content template that has the
            // rules editor assigned for this rules template
            for (i = 0; i < list.size(); i++)
            {
                // A template counts only if it is checked out by the current docbase user. Each
                // template is loaded through the app context on every pass.
                info = (WcmTemplateRelationInfo) list.get(i);
                IWcmContentTemplate template = (IWcmContentTemplate) getWcmAppContext().getObject(
                    info.getId(), IWcmContentTemplate.class.getName(), getSession());
                if (template.isCheckedOutBy(getWcmAppContext().getDocbaseUserName()) == true)
                {
                    // An exact match wins even when a template that only matches the second pass
                    // comes earlier in the list.
                    if (template.isRulesEditorAssignedAsEditingApp(getObjectId()))
                    {
                        return info.getId();
                    }
                }
            }

            // then, look for content templates that should be edited by rules editor
            for (i = 0; i < list.size(); i++)
            {
                info = (WcmTemplateRelationInfo) list.get(i);
                IWcmContentTemplate template = (IWcmContentTemplate) getWcmAppContext().getObject(
                    info.getId(), IWcmContentTemplate.class.getName(), getSession());
                if (template.isCheckedOutBy(getWcmAppContext().getDocbaseUserName()) == true)
                {
                    // The second pass takes the first checked-out template whose editing app is
                    // the rules editor, whether or not that assignment names this rules template.
                    WcmEditingApp appSet = template.getEditingApp();
                    if (appSet == WcmEditingApp.RULES_EDITOR)
                    {
                        return info.getId();
                    }
                }
            }
            // Neither pass found a content template checked out by this user that qualifies.
            return null;
        }
        return null;
    }

    /**
     * Returns which editing application (regular or rules editor) can be used to edit this object.
     * <br/>
     * Steps in determining editing application:
     * <ol>
     * <li>See if the object is marked as rules editor or not. If yes, always use the rules editor.
     * <li>If the object is checked out, and not set as <code>WcmEditingApp.RULES_EDITOR</code>
     * then always use regular editor.
     * <li>If the object is not checked out, then user preference determines which editor should be
     * used. If the rules editing flag is set, the rules editor is used. Else, the
     * regular editor is used.
     * </ol>
     *
     * @return WcmEditingApp as editor to be used.
     * @exception DfException if the operation is unsuccessful.
     */
    public WcmEditingApp getEditingApp() throws DfException
    {
        // The marker is tested first, so a marked object uses the rules editor even while it is
        // checked out.
        if (WcmRelationUtil.isMarkerSet(this, WcmRelation.RULES_EDITOR))
        {
            return WcmEditingApp.RULES_EDITOR;
        }
        else if (isCheckedOut())
        {
            // A checked-out object without the marker always uses the regular editor, whatever the
            // user preference says.
            return WcmEditingApp.REGULAR_EDITOR;
        }

        // The preference is read only for objects that are neither marked nor checked out.
        IWcmUserPreference userPreference = getWcmAppContext().getUserPreference(getSession());
        boolean useRuleEditor = userPreference.getRulesEditingFlag();
        return useRuleEditor ? WcmEditingApp.RULES_EDITOR : WcmEditingApp.REGULAR_EDITOR;
    }

    /**
     * Sets the object to use the intended editing application (regular or rules editor).
     *
     * @param appType Intended editor to be used.
     * @exception DfException if the operation is unsuccessful.
     */
    public void assignEditingApp(WcmEditingApp appType) throws DfException
    {
        // The regular editor is represented by the absence of the marker. Any value other than
        // these two is ignored.
        if (appType == WcmEditingApp.REGULAR_EDITOR)
        {
            removeAssignedEditingApp();
        }
        else if (appType == WcmEditingApp.RULES_EDITOR)
        {
            // The text is stored with the marker relation. Setting the marker makes getEditingApp
            // return the rules editor from then on.
            WcmRelationUtil.setMarker(this, WcmRelation.RULES_EDITOR,
                "checked out by web-based rules editor");
        }
    }

    /**
     * Remove any editing application assigned to this object.
     *
     * @exception DfException if the operation is unsuccessful.
     */
    public void removeAssignedEditingApp() throws DfException
    {
        WcmRelationUtil.removeMarker(this, WcmRelation.RULES_EDITOR);
    }
}
