package com.seldevia.wcm.transformation.util;

import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Collection of Transformation utility functions
 */
public class TransformationUtil {
    /**
     * Shared size of the byte and char buffers used by the copy and read loops below.
     */
    private static final int STREAM_BUFFER_SIZE = 4096;

    /**
     * Copy byte array from one stream to another
     *
     * @param inStream input stream
     * @param outStream output stream
     * @throws IOException reading or writing exception
     */
    public static void copyStream (InputStream inStream, OutputStream outStream)
        throws IOException
    {
        byte[] buffer = new byte[STREAM_BUFFER_SIZE];

        // Copies until read returns -1. Neither stream is closed or flushed here, so both stay
        // with the caller. An input that is already exhausted copies nothing.
        int nCharRead = inStream.read(buffer, 0, buffer.length);
        while (nCharRead != -1) {
            outStream.write(buffer, 0, nCharRead);
            nCharRead = inStream.read(buffer, 0, buffer.length);
        }
    }

    /**
     * Copy byte array from a byte array input stream to a byte array output stream
     *
     * @param inStream byte array input stream
     * @param outStream byte array output stream
     */
    public static void copyStream (ByteArrayInputStream inStream, ByteArrayOutputStream outStream)
    {
        // Java picks this overload only when both arguments are statically typed as byte array
        // streams. It declares no IOException because those read and write calls throw none.
        byte[] buffer = new byte[STREAM_BUFFER_SIZE];

        int nCharRead = inStream.read(buffer, 0, buffer.length);
        while (nCharRead != -1) {
            outStream.write(buffer, 0, nCharRead);
            nCharRead = inStream.read(buffer, 0, buffer.length);
        }
    }

    /**
     * Convert stream source to string
     *
     * @param streamSource source
     * @return string representation of the source
     * @throws IOException reading error
     */
    public static String streamSourceToString (Source streamSource)
            throws IOException
    {
        // Returns null when the source is not a StreamSource or has no Reader, such as one built
        // only from an InputStream or system ID. The reader is read to its end but not closed.
        StreamSource temp = null;
        if (streamSource instanceof StreamSource) {
			temp = (StreamSource)streamSource;
        }
		if (temp != null) {
            Reader reader = temp.getReader();
            if (reader != null)
            {
                return readToString(reader);
            }
        }

        return null;
    }

    /**
     * Read file into a string
     *
     * @param fileName file to read
     * @return contents of the file as a string
     * @throws IOException reading error
     */
    public static String fileToString(final String fileName)
            throws IOException
    {
        // FileReader decodes with the platform default charset. The finally block closes the file
        // even when reading fails.
        BufferedReader str = new BufferedReader(new FileReader(fileName));

        String strTemp;
        try {
            strTemp = readToString(str);
        } finally {
            str.close();
        }

        return strTemp;
    }

    /**
     * Read reader's content into string
     *
     * @param str reader to read
     * @return contents of the reader as a string
     * @throws IOException reading error
     */
    public static String readToString(Reader str)
            throws IOException
    {

        // Reads to end of stream and leaves the reader open. An empty reader gives an empty
        // string.
        StringBuffer sb = new StringBuffer();
        char[] b = new char[STREAM_BUFFER_SIZE];
        int n;

        // Read a block. If it gets any chars, append them. 
        while ((n = str.read(b, 0, b.length)) != -1) {
            sb.append(b, 0, n);
         }
        String strTemp = sb.toString();

        return strTemp;
    }

    /**
     * Convert buffered stream source to a string
     *
     * @param bufferedSource buffered source
     * @return contents of the stream as a string
     * @throws IOException reading error
     */
    public static String bufferedStreamSourceToString (BufferedStreamSource bufferedSource)
            throws IOException
    {
        // The reader is read to its end and is not closed here.
        return readToString(bufferedSource.getReader());
    }

    /**
     * Copy source to result
     *
     * @param source copy from
     * @param result copy into
     * @throws TransformerException transformation exception
     */
    public static void copySourceToResult (Source source, Result result)
            throws TransformerException
    {
	    TransformerFactory factory = TransformerFactory.newInstance();
        // A transformer made without a stylesheet is the identity transform, so the source reaches
        // the result unchanged. A new factory is created on each call.
        Transformer t = factory.newTransformer();

        t.transform(source, result);
    }
}
