package com.seldevia.pb.flex.server.command;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 **************************************************************************************************
 * Page builder command that uploads the files of a light-weight component to the preview web
 * application, so that the component's action handler can be run there for a preview.
 *
 * The upload is one multipart/form-data POST to the upload URL:
 * <ul>
 * <li>every String parameter of the component is sent as a form field (the handler data, the
 *     target names of the files, "fileLocation", "previewFileName", ...);</li>
 * <li>every parameter "localPath_&lt;name&gt;" names a repository file (path, optionally followed
 *     by a query part); its content is sent as the file field "file_&lt;name&gt;", with the target
 *     name of parameter &lt;name&gt; as file name. The action handler (&lt;name&gt; "formActionHandler")
 *     is sent under the name of parameter "previewFileName" when there is one.</li>
 * </ul>
 * The preview application answers "Success" when it has stored the files.
 **************************************************************************************************
 */
public class UploadDataForPreviewCommand
{
    public static final String LOCAL_PATH_PREFIX   = "localPath_";
    public static final String ACTION_HANDLER      = "formActionHandler";
    public static final String PREVIEW_FILE_NAME   = "previewFileName";
    public static final String FILE_FIELD_PREFIX   = "file_";

    private static final String LINE_END = "\r\n";
    private static final String CHARSET  = "UTF-8";

    /**
     * Uploads the component's files and parameters to the preview application.
     *
     * @param uploadURL URL of the preview application's upload handler
     * @param parameters the component parameters
     * @param session the session to read the repository files with
     * @param appContext the application context
     * @return the answer of the preview application ("Success" when the files are stored),
     *         or a message telling why the upload failed
     */
    public static String uploadFiles(String uploadURL, Map parameters, IDfSession session, IWcmAppContext appContext)
    {
        if (uploadURL == null || uploadURL.length() == 0)
        {
            return "Upload failed: no upload URL";
        }

        String boundary = "----WcmPreviewUpload" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        try
        {
            byte[] body = createRequestBody(boundary, parameters, session, appContext);

            connection = (HttpURLConnection) new URL(uploadURL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.flush();
            out.close();

            int status = connection.getResponseCode();
            InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
            String response = (in == null) ? "" : new String(in.readAllBytes(), CHARSET).trim();

            if (Trace.WCMPAGEBUILDER)
            {
                Trace.println("UploadDataForPreviewCommand: " + uploadURL + " answered " + status + " " + response);
            }
            if (status >= 400)
            {
                return "Upload failed: HTTP " + status + " " + response;
            }
            return response;
        }
        catch (DfException e)
        {
            Trace.error(UploadDataForPreviewCommand.class, "Failed to read the files to upload to " + uploadURL, e);
            return "Upload failed: " + e.getMessage();
        }
        catch (IOException e)
        {
            Trace.error(UploadDataForPreviewCommand.class, "Failed to upload the files to " + uploadURL, e);
            return "Upload failed: " + e.getMessage();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /*
     * Writes the form fields and the repository files as a multipart/form-data body.
     */
    private static byte[] createRequestBody(String boundary, Map parameters, IDfSession session, IWcmAppContext appContext)
        throws DfException, IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        Iterator iter = parameters.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            if (!(entry.getKey() instanceof String) || !(entry.getValue() instanceof String))
            {
                continue;
            }
            String name = (String) entry.getKey();
            String value = (String) entry.getValue();

            writeAscii(body, "--" + boundary + LINE_END);
            writeAscii(body, "Content-Disposition: form-data; name=\"" + quote(name) + "\"" + LINE_END);
            writeAscii(body, "Content-Type: text/plain; charset=" + CHARSET + LINE_END + LINE_END);
            body.write(value.getBytes(CHARSET));
            writeAscii(body, LINE_END);

            if (name.startsWith(LOCAL_PATH_PREFIX))
            {
                String fieldName = name.substring(LOCAL_PATH_PREFIX.length());
                String fileName = (String) parameters.get(fieldName);
                if (ACTION_HANDLER.equals(fieldName) && parameters.get(PREVIEW_FILE_NAME) != null)
                {
                    fileName = (String) parameters.get(PREVIEW_FILE_NAME);
                }
                if (fileName == null)
                {
                    fileName = value;
                }
                byte[] content = getFileContent(value, session, appContext);

                writeAscii(body, "--" + boundary + LINE_END);
                writeAscii(body, "Content-Disposition: form-data; name=\"" + quote(FILE_FIELD_PREFIX + fieldName) + "\"; filename=\""
                                 + quote(fileName) + "\"" + LINE_END);
                writeAscii(body, "Content-Type: application/octet-stream" + LINE_END + LINE_END);
                body.write(content);
                writeAscii(body, LINE_END);
            }
        }
        writeAscii(body, "--" + boundary + "--" + LINE_END);
        return body.toByteArray();
    }

    /*
     * Reads the content of the repository file at the path (a query part is ignored).
     */
    private static byte[] getFileContent(String path, IDfSession session, IWcmAppContext appContext)
        throws DfException, IOException
    {
        int queryIndex = path.indexOf('?');
        String objectPath = (queryIndex == -1) ? path : path.substring(0, queryIndex);

        IDfPersistentObject obj = appContext.getObjectByPath(objectPath, session);
        if (!(obj instanceof IDfSysObject))
        {
            throw new DfException("No repository file at '" + objectPath + "'");
        }
        ByteArrayInputStream content = ((IDfSysObject) obj).getContent();
        return (content == null) ? new byte[0] : content.readAllBytes();
    }

    private static void writeAscii(OutputStream out, String text) throws IOException
    {
        out.write(text.getBytes(CHARSET));
    }

    private static String quote(String text)
    {
        return text.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }
}
