/*
 * Declares the operations of a WCM content document on top of IWcmDoc. The methods fall into
 * groups: relation and editor links, template relations by locale and format, lifecycle moves,
 * publish state tests, renditions, change sets, workflows, categories, channels and translations.
 * Each lifecycle move comes as a validate and action pair, and each pair has Within variants that
 * take a WcmLifecycleUtil.InvocationContext. Every method except isCreatedByWebHtmlTemplate
 * declares an exception, mostly DfException. The promote, power promote, rendition and translation
 * methods that handle files also declare IOException.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.WcmBatchPromoter;
import com.seldevia.wcm.WcmDefaultWorkflowTemplateInfo;
import com.seldevia.wcm.WcmExceptionInfo;
import com.seldevia.wcm.WcmIdInfo;
import com.seldevia.wcm.WcmLifecycleUtil;
import com.seldevia.wcm.WcmRelation;
import com.seldevia.wcm.WcmTranslationInfo;
import com.seldevia.wcm.WcmWebviewRenditionState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Interface of a WCM content document.
 */
public abstract interface IWcmContent
  extends IWcmDoc
{
  public abstract boolean isCreatedByWebHtmlTemplate();
  
  public abstract IDfId triggerXMLProcessing(int version)
    throws DfException;
  
  public abstract boolean isLanguageCodeEditable()
    throws DfException;
  
  /**
   * Relation links are keyed by the related object id and a relation type string;
   * setRelationLinkId, removeRelationLinkId and isRelationLinked all take that same pair.
   */
  public abstract void setRelationLinkId(IDfId selectedObjId, String relationType)
    throws DfException;
  
  public abstract void removeRelationLinkId(IDfId relatedObjId, String relationType)
    throws DfException;
  
  public abstract boolean isRelationLinked(IDfId relatedID, String relationType)
    throws DfException;
  
  /**
   * Independent and dependent relation links each have a getter that returns an IDfList of ids and
   * a remove-all method with no arguments.
   */
  public abstract IDfList getIndependentRelationLinkIds()
    throws DfException;
  
  public abstract void removeIndependentRelationLinkIds()
    throws DfException;
  
  public abstract IDfList getDependentRelationLinkIds()
    throws DfException;
  
  public abstract void removeDependentRelationLinkIds()
    throws DfException;
  
  /**
   * This method has two overloads, one limited to a single relation type and one without a type.
   */
  public abstract IDfList getEditorContainLinkIds(String relationType)
    throws DfException;
  
  public abstract IDfList getEditorContainLinkIds()
    throws DfException;
  
  /**
   * Unlike the other removers, this one takes a WcmRelation rather than an id, a type or nothing.
   */
  public abstract void removeEditorContainLinkIds(WcmRelation relation)
    throws DfException;
  
  public abstract IDfList getEditorContainedInLinkIds()
    throws DfException;
  
  public abstract void removeEditorContainedInLinkIds()
    throws DfException;
  
  /**
   * Takes a WcmExceptionInfo.List as well as returning an array of PromoteCandidate, so the caller
   * must supply that list.
   */
  public abstract WcmLifecycleUtil.PromoteCandidate[] getLinkIdsToPromote(WcmExceptionInfo.List errorListToBeAdded)
    throws DfException;
  
  /**
   * The boolean chooses between all publishable versions and this version only;
   * applyPublishingTemplate takes the same flag.
   */
  public abstract void applyLayoutTemplate(IDfId layoutTemplate, boolean toAllPublishableVersions)
    throws DfException;
  
  public abstract void applyPublishingTemplate(IDfId publishingTemplate, boolean toAllPublishableVersions)
    throws DfException;
  
  public abstract void initializeAfterCopy(WcmBatchPromoter batchPromoter, IDfACL newAcl, boolean forcePromote)
    throws DfException;
  
  public abstract void cancelCheckOutViaOperation()
    throws DfException;
  
  public abstract void validateDeleteEverywhere()
    throws DfException;
  
  public abstract boolean isPartOfEdition()
    throws DfException;
  
  public abstract void setDocTemplateId(IDfId templateId)
    throws DfException;
  
  public abstract IDfId getDocTemplateId()
    throws DfException;
  
  public abstract String[] getAutoFormats()
    throws DfException;
  
  public abstract void setAutoFormats(String[] formats)
    throws DfException;
  
  public abstract void createTransformation(IDfId styleSheetId, String format)
    throws DfException;
  
  /**
   * Works on file paths rather than on the stored document. It declares plain Exception, so a
   * caller must catch or rethrow any checked exception, not only DfException.
   */
  public abstract void createTransformationToFile(String inputPath, IDfId styleSheetId, String format, String outputPath)
    throws Exception;
  
  /**
   * The effective and expiration dates are passed as strings here, whereas
   * IWcmContentCreationService.performPostCreateContent takes Date. bIncludeTranslation chooses
   * whether translations are included in the copy.
   */
  public abstract IDfId copyAsContent(String strName, IDfId desFolderIdObj, String strEffectiveDate, String strExpirationDate, boolean bIncludeTranslation)
    throws DfException;
  
  public abstract void performPostImport()
    throws DfException;
  
  /**
   * Change set membership is exposed three ways: as a flag, as the set's name and as the
   * IWcmChangeSet object.
   */
  public abstract boolean isPartOfChangeSet()
    throws DfException;
  
  public abstract String getAssociatedChangeSetName()
    throws DfException;
  
  public abstract IWcmChangeSet getAssociatedChangeSet()
    throws DfException;
  
  public abstract void setPartOfChangeSetFlag(boolean bPartOfChangeSet)
    throws DfException;
  
  /**
   * validateApplyLifecycle takes no policy, while applyLifecycle takes the policy id.
   */
  public abstract void validateApplyLifecycle()
    throws DfException;
  
  public abstract void applyLifecycle(IDfId policyId)
    throws DfException;
  
  /**
   * Each path method takes a channel id, and getFolderURLPathBased also takes a source folder path
   * string.
   */
  public abstract String getURLPath(IDfId channelID)
    throws DfException;
  
  public abstract String getObjectPathExcludeCabinet(IDfId channelID)
    throws DfException;
  
  public abstract String getFolderURLPathBased(IDfId channelID, String sourcefolderPAth)
    throws DfException;
  
  /**
   * Each lifecycle move has four forms: validateX, X, and the two Within variants. The promote and
   * power promote forms declare IOException, while the demote forms declare only DfException.
   */
  public abstract void validatePromote()
    throws DfException, IOException;
  
  public abstract void validatePromoteWithin(WcmLifecycleUtil.InvocationContext invokeCtx)
    throws DfException, IOException;
  
  public abstract void promote()
    throws DfException, IOException;
  
  public abstract void promoteWithin(WcmLifecycleUtil.InvocationContext invokeCtx)
    throws DfException, IOException;
  
  public abstract void validateDemote()
    throws DfException;
  
  public abstract void validateDemoteWithin(WcmLifecycleUtil.InvocationContext invokeCtx)
    throws DfException;
  
  public abstract void demote()
    throws DfException;
  
  public abstract void demoteWithin(WcmLifecycleUtil.InvocationContext invokeCtx)
    throws DfException;
  
  public abstract void validatePowerPromote()
    throws DfException, IOException;
  
  public abstract void validatePowerPromoteWithin(WcmLifecycleUtil.InvocationContext invokeCtx)
    throws DfException, IOException;
  
  public abstract void powerPromote()
    throws DfException, IOException;
  
  public abstract void powerPromoteWithin(WcmLifecycleUtil.InvocationContext invokeCtx)
    throws DfException, IOException;
  
  /**
   * getPublishState returns the current state name. The five isState methods take a state name and
   * test on, before, on-or-before, after and on-or-after against it.
   */
  public abstract String getPublishState()
    throws DfException;
  
  public abstract boolean isStateOn(String state)
    throws DfException;
  
  public abstract boolean isStateBefore(String state)
    throws DfException;
  
  public abstract boolean isStateOnOrBefore(String state)
    throws DfException;
  
  public abstract boolean isStateAfter(String state)
    throws DfException;
  
  public abstract boolean isStateOnOrAfter(String state)
    throws DfException;
  
  public abstract boolean isFallbackOn()
    throws DfException;
  
  public abstract void setFallbackFlag(boolean state)
    throws DfException;
  
  public abstract boolean renameAllTranslations(String newObjectName)
    throws DfException;
  
  /**
   * The HTML rendition state is read and written as a WcmWebviewRenditionState, and
   * initHTMLRenditionState takes no arguments.
   */
  public abstract void initHTMLRenditionState()
    throws DfException;
  
  public abstract WcmWebviewRenditionState getHTMLRenditionState()
    throws DfException;
  
  public abstract void setHTMLRenditionState(WcmWebviewRenditionState HTMLRenditionState)
    throws DfException;
  
  /**
   * This is the only rendition method that also declares IOException.
   */
  public abstract void prepareRenditions()
    throws DfException, IOException;
  
  public abstract void queueToAutoRender(String strFormat)
    throws DfException;
  
  public abstract void deleteAllRenditions()
    throws DfException;
  
  public abstract boolean isNewDocNameUnique(String name)
    throws DfException;
  
  public abstract boolean hasMultiWebCacheConfig(String state, boolean effectiveLabelDefined)
    throws DfException;
  
  /**
   * Template relations come in three kinds. Rules templates are set and removed per locale, and
   * their applicable getter returns a single WcmTemplateRelationInfo. Publishing templates are set
   * and removed per locale, and layout templates per format and locale with a description; the
   * applicable getters for both return lists.
   */
  public abstract WcmTemplateRelationInfo getApplicableRulesTemplateInfo()
    throws DfException;
  
  public abstract void setRulesTemplateId(IDfId templateId, String strLocale)
    throws DfException;
  
  public abstract void removeRulesTemplateId(String strLocale)
    throws DfException;
  
  public abstract void removeAllRulesTemplateIds()
    throws DfException;
  
  public abstract WcmTemplateRelationInfo.List getApplicablePublishingTemplateInfo()
    throws DfException;
  
  public abstract void setPublishingTemplateId(IDfId templateId, String strLocale)
    throws DfException;
  
  public abstract void removePublishingTemplateId(String strLocale)
    throws DfException;
  
  public abstract void removeAllPublishingTemplateIds()
    throws DfException;
  
  public abstract WcmTemplateRelationInfo.List getApplicableLayoutTemplateInfo()
    throws DfException;
  
  public abstract String getLayoutTemplateFormat(IDfId templateId)
    throws DfException;
  
  public abstract void setLayoutTemplateId(IDfId templateId, String strFormat, String strLocale, String strDescription)
    throws DfException;
  
  public abstract void removeLayoutTemplateId(String strFormat, String strLocale)
    throws DfException;
  
  public abstract void removeAllLayoutTemplateIds()
    throws DfException;
  
  /**
   * The getAll methods return a list for each of the three kinds, including rules, whose
   * applicable getter returns only one entry.
   */
  public abstract WcmTemplateRelationInfo.List getAllLayoutTemplatesInfo()
    throws DfException;
  
  public abstract WcmTemplateRelationInfo.List getAllRulesTemplatesInfo()
    throws DfException;
  
  public abstract WcmTemplateRelationInfo.List getAllPublishingTemplatesInfo()
    throws DfException;
  
  /**
   * getPublishedName takes a format, a page modifier and a web cache id, while
   * generatePublishedName takes a format, an int page number and the modifier.
   */
  public abstract String getPublishedName(String format, String pageMod, String webcacheId)
    throws DfException;
  
  public abstract String generatePublishedName(String format, int pageNum, String pageMod)
    throws DfException;
  
  /**
   * Workflow settings consist of a process workflow id with get, set and remove methods, and a
   * default workflow template info whose setter also takes an isMandatory flag.
   */
  public abstract IDfId getProcessWorkflowId()
    throws DfException;
  
  public abstract void setProcessWorkflowId(IDfId workflowId)
    throws DfException;
  
  public abstract void removeProcessWorkflow()
    throws DfException;
  
  public abstract WcmDefaultWorkflowTemplateInfo getDefaultWorkflowTemplateInfo()
    throws DfException;
  
  public abstract void setDefaultWorkflowTemplateInfo(IDfId workflowId, boolean isMandatory)
    throws DfException;
  
  public abstract void removeDefaultWorkflowTemplateId()
    throws DfException;
  
  public abstract void setEditorLinkId(IDfId editorLinkId, String relationType)
    throws DfException;
  
  public abstract boolean isBelongToCategory()
    throws DfException;
  
  public abstract boolean isDynamicContent()
    throws DfException;
  
  public abstract void setDynamicContentFlag(boolean isDynamic)
    throws DfException;
  
  /**
   * Channels, taxonomies and channel folder paths are returned as WcmIdInfo arrays, not as an
   * IDfList.
   */
  public abstract WcmIdInfo[] getChannels()
    throws DfException;
  
  public abstract WcmIdInfo[] getTaxonomies()
    throws DfException;
  
  public abstract WcmIdInfo[] getChannelFolderPaths()
    throws DfException;
  
  /**
   * Both this method and getStrippedContent take a page index, and getStrippedContent also takes
   * the WcmEncodingInfo this method returns, so a caller can pass the result straight on.
   */
  public abstract WcmEncodingInfo getEncodingInfo(int pageIndex)
    throws DfException;
  
  public abstract ByteArrayOutputStream getStrippedContent(int pageIndex, WcmEncodingInfo encodingInfo)
    throws DfException;
  
  public abstract String getVersionStatus()
    throws DfException;
  
  /**
   * Category ids are added and removed one at a time and are read back as an IDfList.
   */
  public abstract void setWcmCategoryId(IDfId categoryId)
    throws DfException;
  
  public abstract void removeWcmCategoryId(IDfId categoryId)
    throws DfException;
  
  public abstract IDfList getWcmCategoryIds()
    throws DfException;
  
  /**
   * Returns an IWcmContent rather than an id.
   */
  public abstract IWcmContent checkoutObjInStagingAndChangeSet()
    throws DfException;
  
  /**
   * Takes the new locale and a file path, returns an id, and also declares IOException.
   */
  public abstract IDfId addTranslation(String newLocale, String filePathname)
    throws DfException, IOException;
  
  public abstract WcmTranslationInfo.List getTranslationListInfo()
    throws DfException;
  
  public abstract boolean hasTranslations()
    throws DfException;
  
  public abstract void removeAllMyTemplateFolderRelations()
    throws DfException;
  
  public abstract void setWorkflowFlag(boolean associatedWithWorkflow)
    throws DfException;
  
  public abstract boolean getWorkflowFlag()
    throws DfException;
}
