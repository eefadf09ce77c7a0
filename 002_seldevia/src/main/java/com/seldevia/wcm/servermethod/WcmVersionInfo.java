package com.seldevia.wcm.servermethod;

import com.seldevia.mthdservlet.IDmMethod;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmUtil;

import java.io.OutputStream;
import java.util.Map;

/**
 * Method-server entry point that writes the WCM jar version back to the caller.
 */
public class WcmVersionInfo implements IDmMethod {

   /**
    * This is the entry point method from Document Method Server.
    *
    * @param params    method arguments
    * @param output    output stream
    */
   public void execute(Map params, OutputStream output) throws Exception {

      // retrieve the version info
      String versionInfo = WcmUtil.getWcmJarVersion();

      // Log the version info
      if (Trace.WCMVERSIONINFO) {
         Trace.println(theClass, "execute: Wcm Version Info= " + versionInfo);
      }

      // return the version info to Method Server Client.
      try {
         // Uses the platform default charset. A failed write is swallowed and logged only when
         // tracing is on, so the caller simply gets no output.
         output.write(versionInfo.getBytes());
      }
      catch (Exception e) {
         if (Trace.WCMVERSIONINFO) {
            Trace.println(theClass, "execute:IOException " + e.toString());
         }
      }
   }

   /**
    * This is an entry point for a stand alone test.
    * The usage is:
    * java com.seldevia.wcm.servermethod.WcmVersionInfo
    */
   public static void main(String[] args) {
      // Prints to stdout instead of a method-server stream.
      String versionInfo = WcmUtil.getWcmJarVersion();
      System.out.println("Wcm Version= " + versionInfo);
   }

   private static final Class theClass = WcmVersionInfo.class;
}
