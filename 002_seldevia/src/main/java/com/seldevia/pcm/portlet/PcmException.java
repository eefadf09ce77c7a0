package com.seldevia.pcm.portlet;

import com.seldevia.fc.common.DfException;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class represent all the PCM exceptions. It convert the PCM specific error codes
 * to DFC DfExceptions. It retrieves the Error message from the PcmNlsException resource
 * bundle.
 */
public class PcmException extends DfException implements IPcmException {
    /**
     * This is the base name only. ResourceBundle.getBundle picks the locale variant, and a missing
     * bundle makes the Locale constructors throw MissingResourceException.
     */
    private final static String RESOURCE_BUNDLE_NAME="com.seldevia.pcm.portlet.resources.PcmNlsException";

    public PcmException(ResourceBundle res, int nErrorId)
    {
        super(res, nErrorId);
    }

    public PcmException(Locale locale,int nErrorId)
    {
        super(getResourceBundle(locale),nErrorId);
    }

    public PcmException(ResourceBundle res, int nErrorId,String arg0, String arg1,String arg2)
    {
        super(res, nErrorId,arg0, arg1,arg2);
    }

    public PcmException(Locale locale,int nErrorId, String arg0, String arg1,String arg2)
    {
        super(getResourceBundle(locale),nErrorId,arg0, arg1,arg2);
    }
     /**
      * This must be static because it runs inside the super(...) argument, before the instance
      * exists.
      */
     protected static ResourceBundle getResourceBundle(Locale locale)
    {
        return ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME,locale);
    }

}
