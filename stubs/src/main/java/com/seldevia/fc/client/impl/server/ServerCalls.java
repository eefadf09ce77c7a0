/*
 * Stand-in for the repository server (see stubs/ in the README): the server's apply methods.
 * - DO_METHOD (METHOD, ARGUMENTS): the dm_method named METHOD has a method_verb naming a Java class
 *   ("java com.x.Y" or the class name); an IDmMethod is executed with the arguments as a map
 *   (name without its dash -> String[] of values), any other class has its main(String[]) run with the
 *   arguments, in this JVM. Answers method_return_val (0, or 1 when the method threw), launch_failed,
 *   result (what an IDmMethod wrote, or the error).
 * - HTTP_POST (APP_SERVER_NAME=WebCache, ARGUMENTS with -config_object_id) and WEBCACHE_PUBLISH (on a
 *   dm_webc_config): copy the config's source folder tree (source_folder_id) to its target's
 *   (target_id -> dm_webc_target) target_root_dir: the documents with one of the config's version_labels
 *   (CURRENT when none) and, when the config has source_formats, one of those content types, each written as
 *   its object_name; with -source_object_id "<ids>" only those documents are written (or, when they no
 *   longer qualify, removed; a folder among them publishes the whole source tree). Answers result (0, or 1
 *   when something failed), response_doc_id (a dm_document holding the errors when result is 1),
 *   objects_published, objects_removed.
 * - GET_FILE_URL (FORMAT, PAGE): writes the object's content to a file under the JVM's temporary
 *   directory and answers result, base_url, path, store.
 * - BATCH_PROMOTE (ARGUMENTS: comma separated ids): promotes each object to its next lifecycle state;
 *   answers method_return_val 36 when all were promoted, else 0, and message with the errors (also the
 *   session's message).
 * Not part of the product.
 */
package com.seldevia.fc.client.impl.server;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfFormat;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.impl.DfCollection;
import com.seldevia.fc.client.impl.DfSession;
import com.seldevia.fc.client.impl.dql.DqlResult;
import com.seldevia.fc.client.impl.dql.DqlStore;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.mthdservlet.IDmMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServerCalls
{
    private ServerCalls()
    {
    }

    public static IDfCollection apply(IDfSession session, String objectId, String method, IDfList argNames,
        IDfList argTypes, IDfList argValues) throws DfException
    {
        // Unlike the server, which reads each value by its declared type, this stub ignores
        // argTypes: every value is kept as a string, and a null value becomes an empty string.
        Map<String, String> args = new HashMap<String, String>();
        for (int i = 0; i < argNames.getCount(); i++)
        {
            Object value = argValues.get(i);
            args.put(String.valueOf(argNames.get(i)).toUpperCase(), value == null ? "" : String.valueOf(value));
        }
        String name = method.toUpperCase();
        if (name.equals("DO_METHOD"))
        {
            return doMethod(session, args.get("METHOD"), args.get("ARGUMENTS"));
        }
        if (name.equals("HTTP_POST"))
        {
            if (!"WebCache".equalsIgnoreCase(args.get("APP_SERVER_NAME")))
            {
                throw new DfException("HTTP_POST: no application server '" + args.get("APP_SERVER_NAME") + "'");
            }
            Map<String, List<String>> params = parameters(split(args.get("ARGUMENTS")));
            return webCachePublish(session, first(params, "config_object_id"), params);
        }
        if (name.equals("WEBCACHE_PUBLISH"))
        {
            return webCachePublish(session, objectId, parameters(split(args.get("ARGUMENTS"))));
        }
        if (name.equals("GET_FILE_URL"))
        {
            String page = args.get("PAGE");
            return getFileUrl(session, objectId, args.get("FORMAT"), page == null || page.length() == 0 ? 0 : Integer.parseInt(page.trim()));
        }
        if (name.equals("BATCH_PROMOTE"))
        {
            return batchPromote(session, args.get("ARGUMENTS"));
        }
        throw new DfException("The server has no apply method '" + method + "'");
    }

    // ---------------------------------------------------------------- DO_METHOD

    private static IDfCollection doMethod(IDfSession session, String methodName, String arguments) throws DfException
    {
        IDfPersistentObject method = session.getObjectByQualification(
            "dm_method where object_name='" + methodName.replace("'", "''") + "'");
        if (method == null)
        {
            throw new DfException("DO_METHOD: there is no dm_method '" + methodName + "'");
        }
        List<String> verb = split(method.getString("method_verb"));
        String className = verb.get(verb.get(0).equals("java") ? 1 : 0);
        List<String> argv = split(arguments);

        Rows rows = new Rows()
            .column("method_return_val", DqlStore.INTEGER, false)
            .column("launch_failed", DqlStore.BOOLEAN, false)
            .column("result", DqlStore.STRING, false);
        Class<?> cls;
        try
        {
            cls = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            return rows.row(1, Boolean.TRUE, "No class " + className).collection(session);
        }
        try
        {
            if (IDmMethod.class.isAssignableFrom(cls))
            {
                Map<String, String[]> params = new LinkedHashMap<String, String[]>();
                for (Map.Entry<String, List<String>> e : parameters(argv).entrySet())
                {
                    params.put(e.getKey(), e.getValue().toArray(new String[0]));
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ((IDmMethod) cls.getDeclaredConstructor().newInstance()).execute(params, out);
                return rows.row(0, Boolean.FALSE, out.toString("UTF-8")).collection(session);
            }
            // No timeout applies here, unlike the server, which stops a method that runs longer
            // than the timeout its dm_method allows.
            Method main = cls.getMethod("main", String[].class);
            main.invoke(null, (Object) argv.toArray(new String[0]));
            return rows.row(0, Boolean.FALSE, "").collection(session);
        }
        catch (InvocationTargetException e)
        {
            return rows.row(1, Boolean.FALSE, stackTrace(e.getCause())).collection(session);
        }
        catch (NoSuchMethodException | InstantiationException | IllegalAccessException e)
        {
            return rows.row(1, Boolean.TRUE, e.toString()).collection(session);
        }
        catch (Exception e)
        {
            return rows.row(1, Boolean.FALSE, stackTrace(e)).collection(session);
        }
    }

    // ---------------------------------------------------------------- web cache publishing

    private static IDfCollection webCachePublish(IDfSession session, String configId, Map<String, List<String>> params)
        throws DfException
    {
        if (configId == null || configId.length() == 0)
        {
            throw new DfException("WebCache publishing: no dm_webc_config id given");
        }
        IDfPersistentObject config = session.getObject(new DfId(configId));
        IDfId sourceId = config.getId("source_folder_id");
        if (config.getValueCount("target_id") == 0)
        {
            throw new DfException("WebCache publishing: the config " + config.getString("object_name") + " has no target");
        }
        IDfPersistentObject target = session.getObject(config.getRepeatingId("target_id", 0));
        String rootDir = target.getString("target_root_dir");
        if (rootDir == null || rootDir.length() == 0)
        {
            throw new DfException("WebCache publishing: the target " + target.getString("object_name") + " has no target_root_dir");
        }
        IDfFolder source = (IDfFolder) session.getObject(sourceId);
        Publisher publisher = new Publisher(session, config, source.getFolderPath(0), new File(rootDir));
        List<String> ids = params.get("source_object_id");
        if (ids == null || ids.isEmpty())
        {
            publisher.publishFolder(source.getObjectId().getId(), publisher.m_root);
        }
        else
        {
            for (String list : ids)
            {
                for (String id : list.trim().split("\\s+"))
                {
                    if (id.length() > 0 && session.getObject(new DfId(id)) instanceof IDfFolder)
                    {
                        // a container names the affected config: its source folder tree is published
                        publisher.publishFolder(source.getObjectId().getId(), publisher.m_root);
                    }
                    else if (id.length() > 0)
                    {
                        publisher.publishObject(id);
                    }
                }
            }
        }
        IDfId logId = new DfId(IDfId.DF_NULLID_STR);
        if (publisher.m_errors.length() > 0)
        {
            IDfSysObject log = (IDfSysObject) session.newObject("dm_document");
            log.setObjectName("WebCache publishing of " + config.getString("object_name"));
            log.setContentType("crtext");
            byte[] bytes = publisher.m_errors.toString().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            text.write(bytes, 0, bytes.length);
            log.setContent(text);
            log.save();
            logId = log.getObjectId();
        }
        return new Rows()
            .column("result", DqlStore.INTEGER, false)
            .column("response_doc_id", DqlStore.ID, false)
            .column("objects_published", DqlStore.INTEGER, false)
            .column("objects_removed", DqlStore.INTEGER, false)
            .row(publisher.m_errors.length() > 0 ? 1 : 0, logId.getId(), publisher.m_published, publisher.m_removed)
            .collection(session);
    }

    /** Writes the qualifying documents below a source folder to a directory. */
    private static final class Publisher
    {
        Publisher(IDfSession session, IDfPersistentObject config, String sourcePath, File root) throws DfException
        {
            m_session = session;
            m_sourcePath = sourcePath;
            m_root = root;
            StringBuilder labels = new StringBuilder();
            for (int i = 0; i < config.getValueCount("version_labels"); i++)
            {
                labels.append(labels.length() == 0 ? "" : " OR ").append("ANY r_version_label='")
                    .append(config.getRepeatingString("version_labels", i).replace("'", "''")).append("'");
            }
            StringBuilder formats = new StringBuilder();
            for (int i = 0; i < config.getValueCount("source_formats"); i++)
            {
                formats.append(formats.length() == 0 ? "" : " OR ").append("a_content_type='")
                    .append(config.getRepeatingString("source_formats", i).replace("'", "''")).append("'");
            }
            m_condition = "(" + (labels.length() == 0 ? "ANY r_version_label='CURRENT'" : labels.toString()) + ")"
                + (formats.length() == 0 ? "" : " AND (" + formats + ")");
        }

        void publishFolder(String folderId, File dir) throws DfException
        {
            for (String[] child : query("SELECT r_object_id, object_name FROM dm_folder WHERE FOLDER(ID('" + folderId + "'))"))
            {
                publishFolder(child[0], new File(dir, child[1]));
            }
            for (String[] doc : query("SELECT r_object_id, object_name FROM dm_document (ALL) WHERE FOLDER(ID('"
                + folderId + "')) AND " + m_condition))
            {
                write(doc[0], new File(dir, doc[1]));
            }
        }

        void publishObject(String id) throws DfException
        {
            IDfSysObject obj = (IDfSysObject) m_session.getObject(new DfId(id));
            String name = obj.getObjectName();
            boolean qualifies = !query("SELECT r_object_id FROM dm_document (ALL) WHERE r_object_id='" + id + "' AND "
                + m_condition).isEmpty();
            for (int i = 0; i < obj.getFolderIdCount(); i++)
            {
                IDfFolder folder = (IDfFolder) m_session.getObject(obj.getFolderId(i));
                for (int p = 0; p < folder.getFolderPathCount(); p++)
                {
                    String path = folder.getFolderPath(p);
                    if (path.equals(m_sourcePath) || path.startsWith(m_sourcePath + "/"))
                    {
                        File file = new File(new File(m_root, path.substring(m_sourcePath.length())), name);
                        if (qualifies)
                        {
                            write(id, file);
                        }
                        else if (file.delete())
                        {
                            m_removed++;
                        }
                    }
                }
            }
        }

        private void write(String id, File file)
        {
            try
            {
                ByteArrayInputStream content = ((IDfSysObject) m_session.getObject(new DfId(id))).getContent();
                file.getParentFile().mkdirs();
                Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                m_published++;
            }
            catch (DfException | IOException e)
            {
                m_errors.append("Cannot publish ").append(id).append(" to ").append(file).append(": ")
                    .append(e.getMessage()).append('\n');
            }
        }

        private List<String[]> query(String dql) throws DfException
        {
            List<String[]> rows = new ArrayList<String[]>();
            IDfQuery query = new DfQuery();
            query.setDQL(dql);
            IDfCollection col = query.execute(m_session, IDfQuery.DF_READ_QUERY);
            try
            {
                while (col.next())
                {
                    rows.add(new String[] {col.getString("r_object_id"), col.hasAttr("object_name") ? col.getString("object_name") : null});
                }
            }
            finally
            {
                col.close();
            }
            return rows;
        }

        private final IDfSession m_session;
        private final String m_sourcePath;
        private final File m_root;
        private final String m_condition;
        private final StringBuilder m_errors = new StringBuilder();
        private int m_published;
        private int m_removed;
    }

    // ---------------------------------------------------------------- GET_FILE_URL

    private static IDfCollection getFileUrl(IDfSession session, String objectId, String format, int page)
        throws DfException
    {
        IDfSysObject obj = (IDfSysObject) session.getObject(new DfId(objectId));
        if (format == null || format.length() == 0)
        {
            format = obj.getContentType();
        }
        IDfFormat dmFormat = session.getFormat(format);
        String ext = dmFormat == null ? null : dmFormat.getDOSExtension();
        File dir = new File(System.getProperty("java.io.tmpdir"), "dfc-file-url" + File.separator + session.getDocbaseName());
        String path = objectId + "_" + page + (ext == null || ext.length() == 0 ? "" : "." + ext);
        try
        {
            dir.mkdirs();
            Files.copy(obj.getContentEx(format, page), new File(dir, path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new DfException("GET_FILE_URL: cannot write the content of " + objectId + ": " + e.getMessage(), e);
        }
        return new Rows()
            .column("result", DqlStore.INTEGER, false)
            .column("base_url", DqlStore.STRING, false)
            .column("path", DqlStore.STRING, false)
            .column("store", DqlStore.STRING, false)
            .row(1, dir.toURI().toString(), path, obj.getString("a_storage_type"))
            .collection(session);
    }

    // ---------------------------------------------------------------- BATCH_PROMOTE

    private static IDfCollection batchPromote(IDfSession session, String arguments) throws DfException
    {
        StringBuilder errors = new StringBuilder();
        for (String id : (arguments == null ? "" : arguments).split(","))
        {
            if (id.trim().length() == 0)
            {
                continue;
            }
            try
            {
                ((IDfSysObject) session.getObject(new DfId(id.trim()))).promote(null, false, false);
            }
            catch (DfException e)
            {
                errors.append(errors.length() == 0 ? "" : "\n").append(id.trim()).append(": ").append(e.getMessage());
            }
        }
        ((DfSession) session).setMessage(errors.toString());
        return new Rows()
            .column("method_return_val", DqlStore.INTEGER, false)
            .column("message", DqlStore.STRING, false)
            .row(errors.length() == 0 ? 36 : 0, errors.toString())
            .collection(session);
    }

    // ---------------------------------------------------------------- helpers

    /** Rows to answer as a collection. */
    static final class Rows
    {
        Rows column(String name, int datatype, boolean repeating)
        {
            m_result.columns.add(name);
            m_result.datatypes.add(datatype);
            m_result.repeating.add(repeating);
            return this;
        }

        Rows row(Object... values)
        {
            m_result.rows.add(values);
            return this;
        }

        IDfCollection collection(IDfSession session) throws DfException
        {
            return new DfCollection((DfSession) session, m_result);
        }

        private final DqlResult m_result = new DqlResult();
    }

    /** Splits an argument string at white space; double quotes keep a value with spaces together. */
    static List<String> split(String s)
    {
        List<String> parts = new ArrayList<String>();
        if (s == null)
        {
            return parts;
        }
        StringBuilder cur = null;
        boolean quoted = false;
        for (char c : s.toCharArray())
        {
            if (c == '"')
            {
                quoted = !quoted;
                if (cur == null)
                {
                    cur = new StringBuilder();
                }
            }
            else if (Character.isWhitespace(c) && !quoted)
            {
                if (cur != null)
                {
                    parts.add(cur.toString());
                    cur = null;
                }
            }
            else
            {
                if (cur == null)
                {
                    cur = new StringBuilder();
                }
                cur.append(c);
            }
        }
        if (cur != null)
        {
            parts.add(cur.toString());
        }
        return parts;
    }

    /** "-name value" pairs (a trailing name without value is left out), by name without the dash. */
    static Map<String, List<String>> parameters(List<String> argv)
    {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        for (int i = 0; i + 1 < argv.size(); i += 2)
        {
            String name = argv.get(i).startsWith("-") ? argv.get(i).substring(1) : argv.get(i);
            List<String> values = params.get(name);
            if (values == null)
            {
                values = new ArrayList<String>();
                params.put(name, values);
            }
            values.add(argv.get(i + 1));
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name)
    {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String stackTrace(Throwable t)
    {
        StringWriter s = new StringWriter();
        t.printStackTrace(new PrintWriter(s));
        return s.toString();
    }
}
