/*
 * Builds DQL query strings from templates kept in properties files: getDQL looks a template up by
 * key and replaces each SUBST block with an argument value. That value comes from the caller's
 * array or else from a per-key property. The merged default and custom properties are loaded once
 * and cached in the application's global hashtable, so later calls reuse them.
 */
package com.seldevia.wcm;

import java.util.Hashtable;
import java.util.Properties;

public class WcmDQLUtil {
  public static final String DEFAULT_PROP_FILE_NAME = "WcmDQL.properties";
  public static final String CUSTOM_PROP_FILE_NAME = "WcmCustomDQL.properties";

  private static final String DQL_PROP_KEY = "dqlprop";

  private static final String SUBST_BEGIN_TAG = "<SUBST[";
  private static final String SUBST_END_TAG = "]>";

  private static final String ARG_BEGIN_TAG = "%";
  private static final String ARG_END_TAG = "%";

  /**
   * Returns null if no properties load, the key is missing, or a SUBST block has no closing tag.
   * Example: template "where id=<SUBST['%0%']>" with args {"abc"} copies "where id=", passes
   * "'%0%'" to getWcmSubstString, gets back "'abc'" and yields "where id='abc'".
   */
  static public String getDQL(String strKey, String[] args) {
    Properties prop = getDQLProperties();
    if (prop == null)
      return null;

    String strDQL = prop.getProperty(strKey);
    if (strDQL == null) {
      if (Trace.WCMDQLUTIL)
        Trace.println("WcmDQLUtil: Unable to find key=" + strKey);
      return null;
    }

    StringBuffer resultDQL = new StringBuffer();
    int startPos = 0;
    int endPos;

    while (true) {
      endPos = strDQL.indexOf(SUBST_BEGIN_TAG, startPos);
      if (endPos < 0) {
        // no substitution needed
        String tmpStr = strDQL.substring(startPos, strDQL.length());
        if (tmpStr != null) resultDQL.append(tmpStr);
        if (Trace.WCMDQLUTIL)
          Trace.println("WcmDQLUtil: key=" + strKey + " DQL=" + resultDQL.toString());
        return resultDQL.toString();
      }

      // Found a substitution
      resultDQL.append(strDQL.substring(startPos, endPos));
      startPos = endPos + SUBST_BEGIN_TAG.length();
      endPos = strDQL.indexOf(SUBST_END_TAG, startPos);
      if (endPos < 0) {
        if (Trace.WCMDQLUTIL)
          Trace.println("WcmDQLUtil: Fail to parse key=" + strKey + " DQL=" + strDQL + " pos=" + startPos);
        return null;
      }
      String tmpStr = getWcmSubstString(strDQL.substring(startPos, endPos), prop, strKey, args);
      // A block whose argument cannot be resolved is dropped entirely rather than failing the
      // whole query.
      if (tmpStr != null) {
        resultDQL.append(tmpStr);
      }
      startPos = endPos + SUBST_END_TAG.length();
    } // end while (true)
  }

  /**
   * Reads the cache without locking; only on a miss does it enter the synchronized loader, which
   * checks again so that concurrent first calls load the files once.
   */
  private static Properties getDQLProperties() {
    Hashtable hashtable = WcmAppContext.getGlobalHashtable();
    Properties prop = (Properties) hashtable.get(DQL_PROP_KEY);
    if (prop == null) {
      prop = loadDQLProperties();
    }
    return prop;
  }

  private static synchronized Properties loadDQLProperties() {
    Hashtable hashtable = WcmAppContext.getGlobalHashtable();
    Properties prop = (Properties) hashtable.get(DQL_PROP_KEY);
    if (prop != null)
      return prop;
    Properties defaultProp = WcmUtil.getProperties(DEFAULT_PROP_FILE_NAME, null);
    if (defaultProp == null)
      return null;
    // The default set is passed in when the custom file is read; if that read yields null, the
    // defaults alone are cached.
    Properties customProp = WcmUtil.getProperties(CUSTOM_PROP_FILE_NAME, defaultProp);
    if (customProp == null)
      prop = defaultProp;
    else
      prop = customProp;
    hashtable.put(DQL_PROP_KEY, prop);
    return prop;
  }

  /**
   * Only the first %N% marker in a block is replaced, and text before and after it is kept, so any
   * later % markers pass through literally. Returns null when the marker is missing, unterminated
   * or not an integer.
   */
  private static String getWcmSubstString(String substText, Properties prop, String strKey, String[] args) {
    StringBuffer strResult = new StringBuffer();
    int pos, endPos;

    pos = substText.indexOf(ARG_BEGIN_TAG);
    if (pos < 0)
      return null;  // missing arg number
    if (pos > 0) strResult.append(substText.substring(0, pos));
    pos += ARG_BEGIN_TAG.length();
    endPos = substText.indexOf(ARG_END_TAG, pos);
    if (endPos < 0)
      return null;

    String strArgNum = substText.substring(pos, endPos);
    int argNum;
    try {
      argNum = Integer.parseInt(strArgNum);
    } catch (NumberFormatException e) {
      return null;
    }

    String argVal = getArgValue(argNum, prop, strKey, args);
    if (argVal == null)
      return null;
    strResult.append(argVal);
    pos = endPos + ARG_END_TAG.length();
    if (pos < substText.length()) strResult.append(substText.substring(pos));
    return strResult.toString();
  }

  /**
   * An argument slot that is out of range or null falls back to the property named key.N; for
   * example, key "q" with argNum 2 reads "q.2".
   */
  private static String getArgValue(int argNum, Properties prop, String strKey, String[] args) {
    if (args != null && args.length > argNum && args[argNum] != null)
      return args[argNum];

    // Get the actual arg substitution from property file
    return prop.getProperty(new StringBuffer(strKey).append('.').append(argNum).toString());
  }
}
