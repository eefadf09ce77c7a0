package com.seldevia.wcm;

/**
 * Used to discover which build of the WCM server product has been installed.
 */
public class WcmAbout
{
	public static void main(String[] args)
	{
		// WCM_VERSION is initialized with the class before main runs, so declaring it below is
		// fine.
		String version = WcmApplicationConfig.getSetting(WCM_VERSION);

		if (version == null || version.length() == 0)
			version = "unknown; this probably is due to DFC_DATA is not defined in the system";

	   Trace.println("Wcm version: " + version);

	   // This line is printed unconditionally; the line above reaches the log only if tracing is
	   // enabled.
	   System.out.println("Trace: " + version);
	}

	private static String WCM_VERSION = "wcm-version";
}
