/*
 * Fixed set of named editor kinds, each an instance carrying its name string, with a lookup from
 * that name back to the matching instance.
 */
package com.seldevia.wcm;

/***************************************************************
             -   WcmEditingApp    -

 this is a class used in WCM to enumerate the editors that WCM
 supports for each of the file formats that it supports.
 */
public class WcmEditingApp
{
   /**
    * Both constructors are private, so the six constants below are the only instances and may be
    * compared by identity.
    */
   private WcmEditingApp ()
   {
   }

   private WcmEditingApp (  String  app )
   {
      m_editingApp = app;
   }

   public String   toString ()
   {
      return  m_editingApp;
   }

   public static final WcmEditingApp REGULAR_EDITOR    = new WcmEditingApp( "REGULAR_EDITOR" );
   public static final WcmEditingApp CONTENT_EDITOR    = new WcmEditingApp( "CONTENT_EDITOR" );
   public static final WcmEditingApp WEB_HTML_EDITOR   = new WcmEditingApp( "WEB_HTML_EDITOR" );
   public static final WcmEditingApp RULES_EDITOR      = new WcmEditingApp( "RULES_EDITOR");
   public static final WcmEditingApp NATIVE_EDIT       = new WcmEditingApp( "NATIVE_EDIT" );
   public static final WcmEditingApp PAGE_BUILDER      = new WcmEditingApp( "PAGE_BUILDER" );

   /**
    * Matches the exact, case-sensitive name; for example, "NATIVE_EDIT" returns NATIVE_EDIT, while
    * "native_edit", null or an empty string return null.
    */
   public static WcmEditingApp getEditingApp( String   theApp )
   {
      if(( theApp == null )
        || ( theApp.length() == 0 ))
      {
         return null;
      }
      // THE_LIST is declared after the constants because static fields initialize in textual
      // order; a new constant must also be added there to be found here.
      for( int ii = 0; ii < THE_LIST.length; ii++ )
      {
         WcmEditingApp  anApp = THE_LIST[ ii ];
         if( theApp.equals( anApp.toString()))
         {
            return anApp;
         }
      }
      return null;
   }

   private String  m_editingApp    = null;

   // for loops
   private static final WcmEditingApp[] THE_LIST =
   {
      WcmEditingApp.REGULAR_EDITOR,
      WcmEditingApp.CONTENT_EDITOR,
      WcmEditingApp.WEB_HTML_EDITOR,
      WcmEditingApp.RULES_EDITOR,
      WcmEditingApp.NATIVE_EDIT,
      WcmEditingApp.PAGE_BUILDER
   };
}  // end of class WcmEditingApp=========================================================
