package com.seldevia.wcm;

import java.io.Serializable;
import java.util.Collection;

/**
 object for elements in Objects for WcmFormatInfo.List

 @see WcmFormatInfo.List
 */
public class WcmFormatInfo implements Serializable
{
   /**
    * Stores the name, extension and description as given, without checking them.
    */
   public WcmFormatInfo( String           formatName,
                         String           dosExt,
                         String           desc )
   {
      m_name = formatName;
      m_dosext = dosExt;
      m_desc = desc;
   }

   /**
    @return the internal name of the format
    */
   public String         getName()
   {
      return m_name;
   }

   /**
    @return the DOS dot extension name (e.g., ".html" )
    */
   public String         getDosExt()
   {
      return m_dosext;
   }

   /**
    @return the description of the format (e.g., "html file" )
    */
   public String         getDescription()
   {
      return m_desc;
   }

   private String  m_name = null;
   private String  m_dosext = null;
   private String  m_desc = null;

   /**
    WcmTypeSafeArrayList subclass for WcmFormatInfo objects

    @see WcmTypeSafeArrayList
    */
   public static class List extends WcmTypeSafeArrayList
   {
      /**
       Get the element as a WcmFormatInfo

       @param inx int
       @return WcmFormatInfo at index inx
       @see WcmFormatInfo
       */
      public WcmFormatInfo getInfo( int  inx )
      {
         // The cast cannot fail for elements that passed validateTypeSafeElement.
         return (WcmFormatInfo)get( inx );
      }

      /**
       * Rejects any element that is not a WcmFormatInfo.
       */
      @Override
      public void validateTypeSafeElement( Object  o )
      {
         if( !(o instanceof WcmFormatInfo) )
         {
            throw new IllegalArgumentException("Try to add non WcmFormatInfo into WcmFormatInfo.List");
         }
      }

      /**
       * Here List means WcmFormatInfo.List, so only another WcmFormatInfo.List is accepted, even
       * if a different collection holds WcmFormatInfo objects.
       */
      @Override
      public void validateTypeSafeCollection( Collection c )
      {
         if( !(c instanceof List) )
         {
            throw new IllegalArgumentException("Try to add non WcmFormatInfo.List into WcmFormatInfo.List");
         }
      }
   }
}
