package com.seldevia.wcm.type;

import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects the character encoding of an XML file from its first bytes, the way
 * the XML specification (appendix F) describes it: a byte order mark if there is
 * one, otherwise the byte pattern of the start of the XML declaration "&lt;?xm",
 * and then the encoding named in the XML declaration read in that byte width.
 * Without a byte order mark, a declaration or a declared encoding the file is
 * taken to be UTF-8.
 */
public class WcmXMLEncodingDetector
{
   /** Encoding of an XML file that names none. */
   public static final String DEFAULT_ENCODING = "UTF-8";

   // longest XML declaration read from the start of the file
   private static final int MAX_DECL_LENGTH = 256;

   private static final Pattern s_encodingPattern = Pattern.compile("encoding\\s*=\\s*([\"'])([A-Za-z][A-Za-z0-9._\\-]*)\\1");

   // the 4 byte forms first, so that FF FE 00 00 is not taken for FF FE
   private static final EncodingData[] s_encodings = {
      new EncodingData("UTF-32BE",
                       new byte[] {(byte)0x00, (byte)0x00, (byte)0xFE, (byte)0xFF},
                       new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x3C},
                       new Byte4BEDeclReaderFactory()),
      new EncodingData("UTF-32LE",
                       new byte[] {(byte)0xFF, (byte)0xFE, (byte)0x00, (byte)0x00},
                       new byte[] {(byte)0x3C, (byte)0x00, (byte)0x00, (byte)0x00},
                       new Byte4LEDeclReaderFactory()),
      new EncodingData("UTF-8",
                       new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF},
                       new byte[] {(byte)0x3C, (byte)0x3F, (byte)0x78, (byte)0x6D},
                       new ByteDeclReaderFactory()),
      new EncodingData("UTF-16BE",
                       new byte[] {(byte)0xFE, (byte)0xFF},
                       new byte[] {(byte)0x00, (byte)0x3C, (byte)0x00, (byte)0x3F},
                       new Byte2BEDeclReaderFactory()),
      new EncodingData("UTF-16LE",
                       new byte[] {(byte)0xFF, (byte)0xFE},
                       new byte[] {(byte)0x3C, (byte)0x00, (byte)0x3F, (byte)0x00},
                       new Byte2LEDeclReaderFactory())
   };

   /**
    * Determines the encoding of an XML file.
    *
    * @param first1000Bytes the first bytes of the file (the rest of a shorter
    *        file may be zeros)
    * @return the encoding info: the MIME (IANA) name of the encoding, whether the
    *         file starts with a byte order mark and the encoding that mark stands for
    */
   public static WcmEncodingInfo determineEncoding(byte[] first1000Bytes)
   {
      WcmEncodingInfo info = new WcmEncodingInfo();
      info.mimeEncoding = DEFAULT_ENCODING;
      info.had_bom = false;
      info.bomEncodingName = null;

      if (first1000Bytes == null)
      {
         return info;
      }

      // 1. a byte order mark
      for (int i = 0; i < s_encodings.length; i++)
      {
         EncodingData data = s_encodings[i];
         if (startsWith(first1000Bytes, data.getBOM(), 0))
         {
            info.had_bom = true;
            info.bomEncodingName = data.getName();
            String declared = readDeclaredEncoding(data, first1000Bytes, data.getBOM().length);
            info.mimeEncoding = (declared != null) ? declared : data.getName();
            traceResult(info);
            return info;
         }
      }

      // 2. the start of the XML declaration
      for (int i = 0; i < s_encodings.length; i++)
      {
         EncodingData data = s_encodings[i];
         if (startsWith(first1000Bytes, data.getFirst4DeclBytes(), 0))
         {
            // without a byte order mark only the one byte family leaves the choice
            // to the declaration: the byte pattern already tells the byte order of
            // a multi-byte encoding, which a declared "UTF-16" does not
            String declared = readDeclaredEncoding(data, first1000Bytes, 0);
            boolean oneByte = (data.getXMLDeclReader() instanceof ByteDeclReaderFactory);
            info.mimeEncoding = (declared != null && oneByte) ? declared : data.getName();
            traceResult(info);
            return info;
         }
      }

      traceResult(info);
      return info;
   }

   /*
    * Reads the XML declaration at the offset in the byte width of the encoding
    * family and returns the encoding it names, or null if there is no declaration
    * or it names no encoding.
    */
   private static String readDeclaredEncoding(EncodingData data, byte[] bytes, int offset)
   {
      XMLDeclReader reader = data.getXMLDeclReader().createReader(bytes, offset);
      StringBuffer decl = new StringBuffer();
      try
      {
         String start = reader.read(5);
         if (!start.equals("<?xml"))
         {
            return null;
         }
         decl.append(start);
         while (decl.length() < MAX_DECL_LENGTH)
         {
            String c = reader.read(1);
            if (c.length() == 0)
            {
               break;
            }
            decl.append(c);
            if (c.equals(">"))
            {
               break;
            }
         }
      }
      catch (WcmException e)
      {
         // a byte that does not fit the encoding family: use what was read so far
         if (Trace.WCMCONTENT)
         {
            Trace.println("WcmXMLEncodingDetector: XML declaration not readable as " + data.getName() + " after: " + decl);
         }
      }

      Matcher matcher = s_encodingPattern.matcher(decl.toString());
      if (matcher.find())
      {
         return matcher.group(2);
      }
      return null;
   }

   private static boolean startsWith(byte[] bytes, byte[] prefix, int offset)
   {
      if (bytes.length < offset + prefix.length)
      {
         return false;
      }
      for (int i = 0; i < prefix.length; i++)
      {
         if (bytes[offset + i] != prefix[i])
         {
            return false;
         }
      }
      return true;
   }

   private static void traceResult(WcmEncodingInfo info)
   {
      if (Trace.WCMCONTENT)
      {
         Trace.println("WcmXMLEncodingDetector: encoding=" + info.mimeEncoding + " bom=" + info.had_bom + " bomEncoding=" + info.bomEncodingName);
      }
   }
}
