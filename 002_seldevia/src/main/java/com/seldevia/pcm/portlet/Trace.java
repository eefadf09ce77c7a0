/*
 * Extends the WCM trace class with one public static switch per PCM area, each false until
 * something sets it, and a println that tags messages with this class.
 */
package com.seldevia.pcm.portlet;

public class Trace extends com.seldevia.wcm.Trace
{
   public static boolean PORTLET_DESIGNER_SERVICE;
   public static boolean LIFECYCLE;
   public static boolean DEPLOYMENT;
   public static boolean PORTLET_TRANSLATION_SERVICE;
   public static boolean PCMUTIL;
   public static boolean TEMPLATE_DOM;
   public static boolean DOM_OBJ_UTIL;
   public static boolean LDAPHIERBUILD;
   public static boolean LDAP_FILTER;
   public static boolean PCMWORKFLOWCONFIG;
   public static boolean PCMWORKFLOWJOB;
   public static boolean PCMTRANSFORMLINK;
   public static boolean PCMMULTISTEPTRANSFORMER;
   
   public static void println( String strMessage )
   {
      // Delegates to the inherited class-tagged println, passing Trace.class as the tag.
      println( Trace.class, strMessage );
   }
   
   public static void printSeperator()
   {
      println( "-------------------------------------------------------------" );
   }
}
