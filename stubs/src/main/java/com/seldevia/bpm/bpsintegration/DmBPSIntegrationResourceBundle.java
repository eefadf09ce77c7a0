/*
 * Stand-in for the BPS integration of the same maker (see stubs/ in the README): the messages of
 * its trace entries. Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.bpm.bpsintegration;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class DmBPSIntegrationResourceBundle extends ListResourceBundle
{
    private static final ResourceBundle s_bundle = new DmBPSIntegrationResourceBundle();

    public static ResourceBundle getBundle()
    {
        return s_bundle;
    }

    protected Object[][] getContents()
    {
        return new Object[][] {
            { "BPS_INTEGRATION_DOCBASE_NAME", "BPS integration docbase: {0}" },
            { "BPS_INTEGRATION_USER_NAME", "BPS integration user: {0}" },
            { "BPS_INTEGRATION_WORKITEM_ID", "BPS integration work item: {0}" },
            { "BPS_INTEGRATION_CUSTOM_PARAM_PAIR", "BPS integration parameter {0} = {1}" },
        };
    }
}
