/*
 * Stand-in for the repository server (see stubs/ in the README): the DQL scripts that start a docbase
 * (-Ddfc.docbase.init) and the script that shows it at JVM exit (-Ddfc.docbase.save). Not part of the product.
 */
package com.seldevia.fc.client.impl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import com.seldevia.fc.client.impl.dql.DqlEngine;
import com.seldevia.fc.client.impl.dql.DqlStore;
import com.seldevia.fc.client.impl.dql.DqlStore.AttrDef;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;

/**
 * Init: the scripts named by dfc.docbase.init (comma separated) run in order, as the docbase owner, when a
 * docbase is first opened: one statement per line (a ';' outside quotes also ends one), '--' outside quotes
 * starts a comment; a file named in SETFILE is taken relative to the script's folder. A statement that fails
 * is logged with its file and line, and the script goes on.
 * Save: at JVM exit the repositories are written to the file named by dfc.docbase.save (a second docbase to
 * name-docbase.dql beside it): CREATE TYPE for the types that are not base types, then one CREATE OBJECT per
 * object (SET r_object_id first, so ids stay; APPEND for repeating values; LINK to the first path of each
 * folder; SETFILE for the primary content, written to a folder beside the script), and UPDATE (single values)
 * for the objects a new docbase starts with. Attributes the API added to a base type (see Repository.addAttr)
 * are not written (CREATE TYPE cannot add to an existing type): the script names them in a comment.
 */
final class DocbaseScripts
{
    private static final Logger s_logger = Logger.getLogger(DocbaseScripts.class);
    private static final Set<String> s_baseTypes = new HashSet<String>();
    private static final Set<String> s_baseAttrs = new HashSet<String>();
    private static final Map<Repository, Set<String>> s_startIds = new LinkedHashMap<Repository, Set<String>>();
    private static boolean s_hooked;

    private DocbaseScripts()
    {
    }

    /** A docbase was created: note its base types and first objects, run the init scripts, arm the save. */
    static void opened(Repository repository)
    {
        synchronized (DocbaseScripts.class)
        {
            if (s_baseTypes.isEmpty())
            {
                for (Repository.TypeDef t : repository.types())
                {
                    s_baseTypes.add(t.name);
                    for (String attr : t.attrs.keySet())
                    {
                        s_baseAttrs.add(t.name + "." + attr);
                    }
                }
            }
            Set<String> ids = new HashSet<String>();
            for (Repository.Obj o : repository.objects())
            {
                ids.add(o.id);
            }
            s_startIds.put(repository, ids);
            String save = System.getProperty("dfc.docbase.save");
            if (!s_hooked && save != null && save.trim().length() > 0)
            {
                s_hooked = true;
                final File out = new File(save.trim());
                Runtime.getRuntime().addShutdownHook(new Thread("dfc.docbase.save")
                {
                    public void run()
                    {
                        saveAll(out);
                    }
                });
            }
        }
        String init = System.getProperty("dfc.docbase.init");
        if (init == null || init.trim().length() == 0)
        {
            return;
        }
        DfSession session;
        try
        {
            session = new DfSession(repository.getName(), Repository.OWNER, null);
        }
        catch (DfException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        for (String name : init.split(","))
        {
            if (name.trim().length() > 0)
            {
                run(session, new File(name.trim()));
            }
        }
        session.disconnect();
    }

    /** The statements of a script with the line each starts on. */
    static List<Object[]> statements(String text)
    {
        List<Object[]> statements = new ArrayList<Object[]>();
        StringBuilder current = new StringBuilder();
        int startLine = 0;
        boolean quoted = false;
        String[] lines = text.split("\r?\n", -1);
        for (int n = 0; n < lines.length; n++)
        {
            String line = lines[n];
            for (int i = 0; i < line.length(); i++)
            {
                char c = line.charAt(i);
                if (c == '\'')
                {
                    quoted = !quoted;
                }
                else if (!quoted && c == '-' && i + 1 < line.length() && line.charAt(i + 1) == '-')
                {
                    break;
                }
                else if (!quoted && c == ';')
                {
                    add(statements, current, startLine);
                    continue;
                }
                if (current.toString().trim().length() == 0)
                {
                    startLine = n + 1;
                }
                current.append(c);
            }
            if (quoted)
            {
                current.append('\n');
            }
            else
            {
                add(statements, current, startLine);
            }
        }
        add(statements, current, startLine);
        return statements;
    }

    private static void add(List<Object[]> statements, StringBuilder current, int line)
    {
        String s = current.toString().trim();
        if (s.length() > 0)
        {
            statements.add(new Object[] {s, Integer.valueOf(line)});
        }
        current.setLength(0);
    }

    private static final ThreadLocal<File> s_scriptFolder = new ThreadLocal<File>();

    /** A file named in a script: relative names are taken from the running script's folder. */
    static File scriptFile(String name)
    {
        File file = new File(name);
        File folder = s_scriptFolder.get();
        return file.isAbsolute() || folder == null ? file : new File(folder, name);
    }

    private static void run(DfSession session, File script)
    {
        String text;
        try
        {
            text = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read the docbase script " + script + ": " + e, e);
        }
        s_scriptFolder.set(script.getAbsoluteFile().getParentFile());
        try
        {
            for (Object[] statement : statements(text))
            {
                try
                {
                    DqlEngine.execute(session.getDqlStore(), (String) statement[0]);
                }
                catch (RuntimeException e)
                {
                    String message = script + ":" + statement[1] + ": " + e.getMessage();
                    s_logger.error(message, e);
                    System.err.println("dfc.docbase.init: " + message);
                }
            }
        }
        finally
        {
            s_scriptFolder.remove();
        }
    }

    // ------------------------------------------------------------------ save

    private static void saveAll(File out)
    {
        int n = 0;
        for (Repository repository : Repository.all())
        {
            File file = out;
            if (n++ > 0)
            {
                String name = out.getName().replaceFirst("\\.dql$", "");
                file = new File(out.getAbsoluteFile().getParentFile(), name + "-" + repository.getName() + ".dql");
            }
            try
            {
                save(repository, file);
            }
            catch (IOException e)
            {
                System.err.println("dfc.docbase.save: cannot write " + file + ": " + e);
            }
        }
    }

    private static String datatypeName(AttrDef a)
    {
        switch (a.datatype)
        {
            case DqlStore.BOOLEAN:
                return "boolean";
            case DqlStore.INTEGER:
                return "integer";
            case DqlStore.DOUBLE:
                return "double";
            case DqlStore.TIME:
                return "time";
            case DqlStore.ID:
                return "id";
            default:
                return "string(2000)";
        }
    }

    private static String literal(Object value, int datatype)
    {
        Object v = Values.convert(value, datatype);
        switch (datatype)
        {
            case DqlStore.BOOLEAN:
                return ((Boolean) v).booleanValue() ? "TRUE" : "FALSE";
            case DqlStore.INTEGER:
            case DqlStore.DOUBLE:
                return v.toString();
            case DqlStore.TIME:
                return v == null ? "DATE('nulldate')" : "DATE('" + new DfTime((Date) v).asString(DfTime.DEFAULT_PATTERN) + "')";
            default:
                return "'" + v.toString().replace("'", "''") + "'";
        }
    }

    /** Attributes the repository computes (or the clauses write): not written as values. */
    private static final Set<String> s_computed = new HashSet<String>(java.util.Arrays.asList(new String[] {
        "r_object_id", "r_object_type", "i_vstamp", "i_folder_id", "r_folder_path", "r_ancestor_id", "i_has_folder",
        "i_cabinet_id", "i_contents_id", "r_page_cnt", "r_content_size", "r_full_content_size"}));

    static void save(Repository repository, File file) throws IOException
    {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null)
        {
            folder.mkdirs();
        }
        String contentFolderName = file.getName().replaceFirst("\\.dql$", "") + ".content";
        File contentFolder = new File(folder, contentFolderName);
        Set<String> startIds = s_startIds.get(repository);
        PrintWriter out = new PrintWriter(file, "UTF-8");
        try
        {
            out.println("-- docbase " + repository.getName() + ", written by the repository stand-in at " + new Date());
            out.println("-- types");
            Set<String> extra = new HashSet<String>();
            for (Repository.TypeDef t : repository.types())
            {
                if (s_baseTypes.contains(t.name))
                {
                    for (String attr : t.attrs.keySet())
                    {
                        if (!s_baseAttrs.contains(t.name + "." + attr))
                        {
                            extra.add(attr);
                            out.println("-- not written: " + t.name + "." + attr + ", an attribute set through the API that the base type lacks");
                        }
                    }
                    continue;
                }
                StringBuilder s = new StringBuilder("CREATE TYPE " + t.name);
                int i = 0;
                for (AttrDef a : t.attrs.values())
                {
                    s.append(i++ == 0 ? " (" : ", ").append(a.name).append(' ').append(datatypeName(a))
                        .append(a.repeating ? " REPEATING" : "");
                }
                s.append(i == 0 ? "" : ")");
                if (t.superName != null && !t.superName.equals("dm_persistent"))
                {
                    s.append(" WITH SUPERTYPE ").append(t.superName);
                }
                out.println(s + ";");
            }
            out.println("-- objects");
            synchronized (repository)
            {
                for (Repository.Obj o : ordered(repository))
                {
                    if (!o.saved || o.type.equals("dm_type") || o.type.equals("dmr_content"))
                    {
                        continue;
                    }
                    boolean update = startIds != null && startIds.contains(o.id);
                    List<String> clauses = new ArrayList<String>();
                    if (!update)
                    {
                        clauses.add("SET r_object_id = '" + o.id + "'");
                    }
                    for (AttrDef a : repository.getAttrs(o.type))
                    {
                        if (s_computed.contains(a.name) || extra.contains(a.name) || !o.values.containsKey(a.name))
                        {
                            continue;
                        }
                        Object v = o.values.get(a.name);
                        if (a.repeating)
                        {
                            if (update)
                            {
                                continue;
                            }
                            for (Object item : Values.list(v))
                            {
                                clauses.add("APPEND " + a.name + " = " + literal(item, a.datatype));
                            }
                        }
                        else if (!(v == null && a.datatype == DqlStore.TIME))
                        {
                            clauses.add("SET " + a.name + " = " + literal(v, a.datatype));
                        }
                    }
                    if (update)
                    {
                        out.println("UPDATE " + o.type + " OBJECTS " + String.join(", ", clauses)
                            + " WHERE r_object_id = '" + o.id + "';");
                        continue;
                    }
                    for (Object folderId : Values.list(o.values.get("i_folder_id")))
                    {
                        Repository.Obj f = repository.get((String) folderId);
                        List<Object> paths = f == null ? new ArrayList<Object>() : Values.list(f.values.get("r_folder_path"));
                        if (!paths.isEmpty())
                        {
                            clauses.add("LINK '" + ((String) paths.get(0)).replace("'", "''") + "'");
                        }
                    }
                    String format = Values.asString(o.values.get("a_content_type"));
                    Repository.Obj content = format.length() == 0 ? null : repository.findContent(o.id, format, 0);
                    if (content != null)
                    {
                        contentFolder.mkdirs();
                        String name = o.id + ".content";
                        Files.write(new File(contentFolder, name).toPath(), repository.getContentBytes(content.id));
                        clauses.add("SETFILE '" + contentFolderName + "/" + name + "' WITH CONTENT_FORMAT = '"
                            + format.replace("'", "''") + "'");
                    }
                    out.println("CREATE " + o.type + " OBJECT " + String.join(", ", clauses) + ";");
                }
            }
        }
        finally
        {
            out.close();
        }
    }

    /** The objects with each folder before what is linked in it. */
    private static List<Repository.Obj> ordered(Repository repository)
    {
        List<Repository.Obj> all = repository.objects();
        Map<String, Repository.Obj> byId = new LinkedHashMap<String, Repository.Obj>();
        for (Repository.Obj o : all)
        {
            byId.put(o.id, o);
        }
        List<Repository.Obj> ordered = new ArrayList<Repository.Obj>();
        Set<String> done = new HashSet<String>();
        for (Repository.Obj o : all)
        {
            visit(o, byId, done, ordered, 0);
        }
        return ordered;
    }

    private static void visit(Repository.Obj o, Map<String, Repository.Obj> byId, Set<String> done,
        List<Repository.Obj> ordered, int depth)
    {
        if (done.contains(o.id) || depth > 1000)
        {
            return;
        }
        done.add(o.id);
        for (Object folderId : Values.list(o.values.get("i_folder_id")))
        {
            Repository.Obj f = byId.get(folderId);
            if (f != null)
            {
                visit(f, byId, done, ordered, depth + 1);
            }
        }
        ordered.add(o);
    }
}
