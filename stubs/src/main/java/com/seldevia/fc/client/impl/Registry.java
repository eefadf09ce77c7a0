/*
 * Stand-in for the repository client library (see stubs/ in the README): the registry of services, typed
 * object classes, aspects and modules. Not part of the product.
 */
package com.seldevia.fc.client.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.seldevia.fc.client.DfDocument;
import com.seldevia.fc.client.DfFolder;
import com.seldevia.fc.client.DfPersistentObject;
import com.seldevia.fc.client.DfSysObject;
import com.seldevia.fc.common.DfException;

/**
 * Reads every dbor.properties on the class path (lines {@code <name>=service|type|aspect|module,<class>})
 * and the stand-in's own table (types.properties beside this class, the same lines, and
 * {@code <type>=standin,<class>} for the classes of its base types). An object is an instance of the class of its last attached aspect, else of the
 * nearest of its type and supertypes that has a class (registered, the stand-in's table, or the base classes
 * for documents, folders, sysobjects and the other base types).
 */
public final class Registry
{
    private static final Map<String, String> s_services = new HashMap<String, String>();
    private static final Map<String, String> s_types = new HashMap<String, String>();
    private static final Map<String, String> s_aspects = new HashMap<String, String>();
    private static final Map<String, String> s_modules = new HashMap<String, String>();
    private static final Map<String, String> s_standIn = new HashMap<String, String>();
    private static boolean s_loaded;

    private Registry()
    {
    }

    private static ClassLoader loader()
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : Registry.class.getClassLoader();
    }

    private static synchronized void load()
    {
        if (s_loaded)
        {
            return;
        }
        s_loaded = true;
        try
        {
            List<URL> urls = java.util.Collections.list(loader().getResources("dbor.properties"));
            urls.add(Registry.class.getResource("types.properties"));
            for (URL url : urls)
            {
                for (String[] entry : read(url))
                {
                    int comma = entry[1].indexOf(',');
                    if (comma < 0)
                    {
                        continue;
                    }
                    String kind = entry[1].substring(0, comma).trim();
                    String cls = entry[1].substring(comma + 1).trim();
                    if (kind.equals("service"))
                    {
                        s_services.put(entry[0], cls);
                    }
                    else if (kind.equals("type"))
                    {
                        s_types.put(entry[0].toLowerCase(), cls);
                    }
                    else if (kind.equals("aspect"))
                    {
                        s_aspects.put(entry[0], cls);
                    }
                    else if (kind.equals("module"))
                    {
                        s_modules.put(entry[0], cls);
                    }
                    else if (kind.equals("standin"))
                    {
                        s_standIn.put(entry[0].toLowerCase(), cls);
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read the registry: " + e, e);
        }
    }

    /** The key=value lines of a properties file (in order; # and ! start comments). */
    private static List<String[]> read(URL url) throws IOException
    {
        List<String[]> entries = new java.util.ArrayList<String[]>();
        InputStream in = url.openStream();
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null)
            {
                String l = line.trim();
                int eq = l.indexOf('=');
                if (l.length() == 0 || l.startsWith("#") || l.startsWith("!") || eq < 0)
                {
                    continue;
                }
                entries.add(new String[] {l.substring(0, eq).trim(), l.substring(eq + 1).trim()});
            }
        }
        finally
        {
            in.close();
        }
        return entries;
    }

    public static String serviceClassName(String interfaceName)
    {
        load();
        return s_services.get(interfaceName);
    }

    public static String aspectClassName(String aspectName)
    {
        load();
        return s_aspects.get(aspectName);
    }

    /** The class registered for a lifecycle (or other) module name, or null. */
    public static String moduleClassName(String moduleName)
    {
        load();
        return s_modules.get(moduleName);
    }

    /** A new instance of a class by name (public no-arg constructor). */
    public static Object newInstance(String className) throws DfException
    {
        try
        {
            return Class.forName(className, true, loader()).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | LinkageError e)
        {
            throw new DfException("Cannot create an instance of " + className + ": " + e, e);
        }
    }

    /** A new instance of the module registered under a name. */
    public static Object newModule(String moduleName) throws DfException
    {
        String cls = moduleClassName(moduleName);
        if (cls == null)
        {
            throw new DfException("[DFC_BOF_UNKNOWN_MODULE] No module is registered as " + moduleName);
        }
        return newInstance(cls);
    }

    /** The class of an object of the repository. */
    public static Class<?> classFor(Repository repository, Repository.Obj o) throws DfException
    {
        load();
        String className = null;
        List<Object> aspects = Values.list(o.values.get("r_aspect_name"));
        for (int i = aspects.size() - 1; i >= 0 && className == null; i--)
        {
            className = s_aspects.get(aspects.get(i));
        }
        for (Repository.TypeDef t = repository.getType(o.type); t != null && className == null;
            t = repository.getType(t.superName))
        {
            className = s_types.get(t.name);
            if (className == null)
            {
                className = s_standIn.get(t.name);
            }
            if (className == null)
            {
                className = baseClass(t.name);
            }
        }
        if (className == null)
        {
            className = DfPersistentObject.class.getName();
        }
        try
        {
            return Class.forName(className, true, loader());
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            throw new DfException("Cannot load the class " + className + " of " + o.type + " " + o.id + ": " + e, e);
        }
    }

    private static String baseClass(String type)
    {
        if (type.equals("dm_document"))
        {
            return DfDocument.class.getName();
        }
        if (type.equals("dm_folder"))
        {
            return DfFolder.class.getName();
        }
        if (type.equals("dm_sysobject"))
        {
            return DfSysObject.class.getName();
        }
        if (type.equals("dm_relation"))
        {
            return DfRelation.class.getName();
        }
        if (type.equals("dm_relation_type"))
        {
            return DfRelationType.class.getName();
        }
        if (type.equals("dm_acl"))
        {
            return DfACL.class.getName();
        }
        if (type.equals("dm_user"))
        {
            return DfUser.class.getName();
        }
        if (type.equals("dm_format"))
        {
            return DfFormat.class.getName();
        }
        if (type.equals("dm_type"))
        {
            return DfType.class.getName();
        }
        if (type.equals("dm_alias_set"))
        {
            return DfAliasSet.class.getName();
        }
        return null;
    }

    public static DfPersistentObject instantiate(Class<?> cls) throws DfException
    {
        try
        {
            return (DfPersistentObject) cls.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new DfException("Cannot create an instance of " + cls.getName() + ": " + e, e);
        }
    }

    /** True when the class implements the interface (by name), itself or through a supertype. */
    public static boolean implementsInterface(Class<?> cls, String interfaceName)
    {
        try
        {
            return Class.forName(interfaceName, false, loader()).isAssignableFrom(cls);
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }
}
