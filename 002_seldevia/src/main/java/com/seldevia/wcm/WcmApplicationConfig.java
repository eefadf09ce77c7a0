package com.seldevia.wcm;

import java.util.Hashtable;
import java.util.Properties;

/**
 * <b><code>WcmApplicationConfig</code></b> class provides access to WebCM
 * Application configuration file. WebCM Applications who want to save some settings
 * can use WcmCustomApplicationConfig.properties property file to save the application
 * settings. This class is utility class to access the application configuration file and
 * retrieve the property value of a given property.
 * The configuration property file has format of
 *   property-name = property-value
 * The property file has default setting file WcmApplicationConfig.properties. Developers
 * who want to customize the settings or add additional part can add to WcmCustomApplicationConfig.properties file.
 * 
 */
public class WcmApplicationConfig {
	/**
	 * Key in global hashtable, which stores Properties objects
	 */
	private static final String APP_CONFIG_PROP_KEY = "appconfigprop";
	
	/**
	 * Default property file name
	 */
	public static final String DEFAULT_PROP_FILE_NAME = "WcmApplicationConfig.properties";
	
	/**
	 * Default custom property file name
	 */
	public static final String CUSTOM_PROP_FILE_NAME = "WcmCustomApplicationConfig.properties";
	
	/**
	 * Get the configuration setting from the property file
	 * @param strKey	property key
	 * @return String value of property
	 */
	public static String getSetting(String strKey)
	{
		Properties prop = getConfigProperties();
		if (prop == null) 
		{
			if (Trace.WCMAPPCONFIG) {
				Trace.println("WcmApplicationConfig: Unable to find config properties");
			}
			return null;
		}
	
	   String strSetting = prop.getProperty(strKey);
	   if (strSetting == null)
	   {
			if (Trace.WCMAPPCONFIG) {
				Trace.println("WcmApplicationConfig: Unable to find key=" + strKey);
			}
		    return null;
	   }
	
	   if (Trace.WCMAPPCONFIG) {
		   Trace.println("WcmApplicationConfig: key=" + strKey + ", value=" + strSetting); 
	   }
	   return strSetting;
	}

   /**
	 * Get the boolean value of a given Boolean property
	 * @param strKey	property key
	 * @return boolean setting
	 */
   public static boolean getBooleanSetting(String strKey)
   {
	   String strSetting = getSetting(strKey);
	   // A null setting gives false, and so does any text but "true" in any case, so a missing key
	   // or missing config reads as false.
	   Boolean bSetting = new Boolean(strSetting);
	   return bSetting.booleanValue();
   }		
	
   /**
    * Get the configuration Properties object
    * @return Properties object 
    */
   private static Properties getConfigProperties()
   {
	   // The cache is read without a lock first, so only the first callers pay for the
	   // synchronized load.
	   Hashtable hashtable = WcmAppContext.getGlobalHashtable(); 
	   Properties prop = (Properties)hashtable.get(APP_CONFIG_PROP_KEY);
	   if (prop == null)
	   {
		    prop = loadConfigProperties();
	   }
	   
	   return prop;
   }
   
   /**
    * Load the configuration Properties from default settings 
    * and customizations.
    * If default setting file does not exist in the classpath, then null will be returned.
    * If there is custom properties exists in the classpath, then custom property will be loaded
    * and overrides the default settings.
    * @return Properties object 
    */
   private static synchronized Properties loadConfigProperties()
   {
	   Hashtable hashtable = WcmAppContext.getGlobalHashtable();
	   
	   // Checked again under the lock: two threads that both missed the cache above must not both
	   // load and store the files.
	   Properties prop = (Properties)hashtable.get(APP_CONFIG_PROP_KEY);
	   if (prop != null) return prop;
	   
	   Properties defaultProp = WcmUtil.getProperties(DEFAULT_PROP_FILE_NAME, null);
	   // Nothing is cached when the default file is missing, so every later call tries the load
	   // again and gets null.
	   if (defaultProp == null) return null;
	   
	   // The defaults are handed in so the custom set can fall back to them; with no custom file
	   // the defaults alone are cached.
	   Properties customProp = WcmUtil.getProperties(CUSTOM_PROP_FILE_NAME, defaultProp);
	   prop = customProp != null ? customProp: defaultProp;

	   hashtable.put(APP_CONFIG_PROP_KEY, prop);
	   return prop;
    }
   
}
