/*
 * Pairs the id of an object with the exception reported for it, and supplies a list type
 * restricted to such pairs that can render all its entries as one localized message. The
 * concurrent task queue collects task errors in these lists.
 */
package com.seldevia.wcm;

import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;

import java.io.Serializable;
import java.util.Collection;

/**
 class for objects in WcmExceptionInfo.List 

 @see WcmExceptionInfo.List
 @see WcmExceptionInfo.List#asString
 */
public class WcmExceptionInfo
    implements Serializable
{
   public WcmExceptionInfo( IDfId         objId,
                            Exception     exception )
   {
      m_objId = objId;
      m_exception = exception;
   }

   /**
    this id is a reference to the object that reported the error
    */
   public IDfId         getId()
   {
      return m_objId;
   }

   public Exception     getException()
   {
      return m_exception;
   }

   private IDfId          m_objId = null;
   private Exception      m_exception = null;


   public static class List
       extends WcmTypeSafeArrayList
   {
      public WcmExceptionInfo     getInfo( int  inx )
      {
         return (WcmExceptionInfo)get( inx );
      }

      public IDfId         getInfoId( int  inx )
      {
         return ((WcmExceptionInfo)get( inx )).getId();
      }

      public Exception     getInfoException( int  inx )
      {
         return ((WcmExceptionInfo)get( inx )).getException();
      }

      /**
       get a localized error message out, passing in the app context

       @see WcmExceptionInfo.List
       @see IWcmAppContext
       */
      public String        asString( IWcmAppContext        appContext )
      {
         // An empty list returns "" without reading the resource bundle.
         if( isEmpty())
         {
            return "";
         }
         StringBuffer    buf = new StringBuffer();
         for( int i = 0; i < size(); i++ )
         {
            IDfId       id = getInfoId( i );
            Exception   exp = getInfoException( i );
            // A null id becomes the text "null" and a null exception an empty string, so each
            // entry still yields one message; the messages are appended with no separator.
            String      idStr = id == null ? "null" : id.getId();
            String      expStr = exp == null ? "" : exp.getMessage();

            // 9111: message id of the general error info message
            String      msg = DfUtil.getFormattedBundleString( appContext.getWcmResourceBundle(),
                                                     DfUtil.toString( 9111 ),
                                                     new String[] {idStr, expStr} );
            buf.append( msg );
         }
         return buf.toString();
      }

      @Override
      public void validateTypeSafeElement( Object  o )
      {
         if( !(o instanceof WcmExceptionInfo) )
         {
            throw new IllegalArgumentException("Try to add non WcmExceptionInfo into WcmExceptionInfo.List");
         }
      }

      @Override
      public void validateTypeSafeCollection( Collection c )
      {
         // Inside this class the simple name List means this nested type, not java.util.List, so
         // bulk adds accept only another WcmExceptionInfo.List, and even a plain collection of
         // infos is rejected.
         if( !(c instanceof List) )
         {
            throw new IllegalArgumentException("Try to add non WcmExceptionInfo.List into WcmExceptionInfo.List");
         }
      }
   }
}
