package com.seldevia.wcm.pb;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.pb.type.IWcmTranslationContent;
import com.seldevia.wcm.type.IWcmConfig;

import java.io.Serializable;

///////////////////////////////////////////////////////////////////////
// 
// class MainPageContext
// 
///////////////////////////////////////////////////////////////////////
//
// This class is used to find the page component for a main page
// given the locale and the version label, if any. If the page component
// is a localized content, then the locale sets the component to its
// localized version. If the version label is specified, then it sets
// the component to the per-branch-on-or-after that version.
//
public class MainPageContext
      implements Serializable
{

   /**
    * Null means "not set" for both fields. Locale treats an empty string like null, but the
    * version label does not.
    */
   String m_versionLabel;
   String m_locale;

   /**
    * Default constructor.
    * */
   public MainPageContext()
   {
      m_versionLabel = null;
      m_locale = null;
   }

   /**
    * Constructor.
    * 
    * @param versionLabel the version label
    * @param locale the locale
    */
   public MainPageContext(String versionLabel, String locale)
   {
      m_versionLabel = versionLabel;
      m_locale = locale;
   }

   /**
    * Get the component object with a baseObj that exactly matches the locale.
    * 
    * @param appContext A configuration object for global services
    * @param dfcSession dfc session
    * @param objectPath the current component object path
    * @return the component object IDfSysObject
    * @throws DfException if dfc error occurs
    */
   public IDfSysObject getComponentObjectWithLocale(IWcmAppContext appContext, IDfSession dfcSession, String objectPath)
         throws DfException
   {
      IDfSysObject componentObj = null;
      // With no locale, the path is used as is and no translation lookup happens.
      if (m_locale == null || m_locale.length() == 0)
      {
         componentObj = (IDfSysObject) dfcSession.getObjectByPath(objectPath);
      }
      else
      {
         IWcmTranslationContent baseObj = (IWcmTranslationContent) appContext.getObjectByPath(objectPath, IWcmTranslationContent.class
               .getName(), dfcSession);
         if (baseObj == null)
         {
            // A locale is set but the path is not translation content, so this fails rather than
            // falling back to the plain path object.
            throw new DfException("MainPageContext.getComponentObjectWithLocale: Cannot not find baseObj for objectPath " + objectPath
                  + " and class name " + IWcmTranslationContent.class.getName());
         }
         componentObj = (IDfSysObject) dfcSession.getObject(baseObj.getTranslationId(m_locale, objectPath));
      }

      return componentObj;
   }

   /**
    * Get the component object with the specific version status.
    * 
    * @param obj IDfSysObject of the component object
    * @param appContext A configuration object for global services
    * @param dfcSession dfc session
    * @return the component object with the correct version status
    * @throws DfException if dfc error occurs
    */
   public IDfSysObject getComponentObjectWithVersionSatus(IWcmAppContext appContext, IDfSession dfcSession, IDfSysObject obj)
         throws DfException
   {
      IDfSysObject componentObj = obj;
      // Only null skips the version lookup; an empty label still goes through validation.
      if (m_versionLabel != null)
      {
         IWcmConfig config = appContext.getConfig(dfcSession);
         // Overwrites the stored label with the validated one. Later calls and getVersionLabel see
         // the validated value, so this context changes after first use.
         m_versionLabel = WcmPageBuilderUtil.validateVersionLabel(config, m_versionLabel);
         String objectId = WcmPageBuilderUtil.getVersionIdOnOrAfterLabel(obj, m_versionLabel);
         componentObj = (IDfSysObject) dfcSession.getObject(new DfId(objectId));

      }
      return componentObj;
   }

   /**
    * Get the component object.
    * 
    * @param appContext A configuration object for global services
    * @param dfcSession dfc session
    * @param objectPath the current component object path
    * @return the component object
    * @throws DfException if dfc error occurs
    */
   public IDfSysObject getComponentObject(IWcmAppContext appContext, IDfSession dfcSession, String objectPath)
         throws DfException
   {
      // strip off any # extension for image name maps
      int pathIndx = objectPath.indexOf('#');
      // The check is > 0, not >= 0, so a '#' at the very start is kept. Example: "/img/a.gif#map1"
      // becomes "/img/a.gif".
      if (pathIndx > 0)
      {
         objectPath = objectPath.substring(0, pathIndx);
      }
      // strip off the blueprint name
      pathIndx = objectPath.indexOf('?');
      // This runs after the '#' strip and uses a literal '?', the same character as
      // BLUEPRINTNAME_SUFFIX_DELIM. Example: "/p/page.xml?bp1" becomes "/p/page.xml".
      if (pathIndx > 0)
      {
         objectPath = objectPath.substring(0, pathIndx);
      }

      // Locale is resolved first, so the version lookup below starts from the localized object.
      IDfSysObject componentObj = getComponentObjectWithLocale(appContext, dfcSession, objectPath);
      componentObj = getComponentObjectWithVersionSatus(appContext, dfcSession, componentObj);

      return componentObj;
   }

   /**
    * Gets the version label.
    * 
    * @return the version label
    */
   public String getVersionLabel()
   {
      return m_versionLabel;
   }

   /**
    * Gets the locale.
    * 
    * @return the locale
    */
   public String getLocale()
   {
      return m_locale;
   }

}
