/*
 * Stand-in for the repository server (see stubs/ in the README): the DQL interpreter of the in-memory
 * repository, for the statement forms the project's code issues. Not part of the product.
 */
package com.seldevia.fc.client.impl.dql;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads a DQL statement (SELECT, UPDATE, DELETE, CREATE object, CREATE TYPE) and runs it against a
 * DqlStore: a tokenizer, a recursive descent parser building a small tree, and an evaluator.
 */
public final class DqlEngine
{
    private static final String NULL_ID = "0000000000000000";

    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("select", "from", "where",
        "order", "group", "union", "enable", "as", "and", "or", "not", "in", "like", "is", "any", "object",
        "objects", "set", "append", "remove", "truncate", "link", "setfile", "having", "by"));

    private DqlEngine()
    {
    }

    /** Runs one statement; IllegalArgumentException when it cannot be read or run. */
    public static DqlResult execute(DqlStore store, String dql)
    {
        if (dql == null)
        {
            throw new IllegalArgumentException("DQL: no statement");
        }
        try
        {
            return new Parser(store, dql).statement().run(store);
        }
        catch (DqlError e)
        {
            throw new IllegalArgumentException("DQL: " + e.getMessage() + " in: " + dql.trim());
        }
    }

    /** A problem with the statement; execute() turns it into an IllegalArgumentException with the text. */
    private static final class DqlError extends RuntimeException
    {
        DqlError(String msg)
        {
            super(msg);
        }
    }

    private static DqlError fail(String msg)
    {
        return new DqlError(msg);
    }

    // ------------------------------------------------------------------ tokens

    private static final class Tok
    {
        final char kind; // i identifier, s string, n number, o operator, e end
        final String text;
        final int pos;
        final int end;

        Tok(char kind, String text, int pos, int end)
        {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
            this.end = end;
        }

        boolean is(String word)
        {
            return (kind == 'i' || kind == 'o') && text.equalsIgnoreCase(word);
        }

        public String toString()
        {
            return kind == 'e' ? "end of statement" : "'" + text + "'";
        }
    }

    private static List<Tok> lex(String s)
    {
        List<Tok> toks = new ArrayList<Tok>();
        int i = 0;
        int n = s.length();
        while (i < n)
        {
            char ch = s.charAt(i);
            int st = i;
            if (Character.isWhitespace(ch))
            {
                i++;
            }
            else if (Character.isLetter(ch) || ch == '_')
            {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_$#".indexOf(s.charAt(i)) >= 0))
                {
                    i++;
                }
                toks.add(new Tok('i', s.substring(st, i), st, i));
            }
            else if (Character.isDigit(ch) || (ch == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))))
            {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'))
                {
                    i++;
                }
                toks.add(new Tok('n', s.substring(st, i), st, i));
            }
            else if (ch == '\'')
            {
                StringBuilder b = new StringBuilder();
                i++;
                while (true)
                {
                    if (i >= n)
                    {
                        throw fail("unterminated string");
                    }
                    char c = s.charAt(i++);
                    if (c == '\'')
                    {
                        if (i < n && s.charAt(i) == '\'')
                        {
                            b.append('\'');
                            i++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        b.append(c);
                    }
                }
                toks.add(new Tok('s', b.toString(), st, i));
            }
            else
            {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">="))
                {
                    i += 2;
                    toks.add(new Tok('o', two, st, i));
                }
                else if ("=<>(),*;.-[]".indexOf(ch) >= 0)
                {
                    i++;
                    toks.add(new Tok('o', String.valueOf(ch), st, i));
                }
                else
                {
                    throw fail("unexpected character '" + ch + "'");
                }
            }
        }
        toks.add(new Tok('e', "", n, n));
        return toks;
    }

    // ------------------------------------------------------------------ tree

    /** Evaluation state: the store, the object bound to each type of the FROM list, the ANY index. */
    private static final class Ctx
    {
        final DqlStore store;
        final String[] ids;
        int any = -1;

        Ctx(DqlStore store, int n)
        {
            this.store = store;
            this.ids = new String[n];
        }
    }

    /** A value expression or a condition. */
    private abstract static class Node
    {
        Node[] kids = new Node[0];

        Object eval(Ctx c)
        {
            throw fail("not a value");
        }

        boolean test(Ctx c)
        {
            throw fail("not a condition");
        }

        /** Datatype (DqlStore constant), or -1 when unknown. */
        int type()
        {
            return -1;
        }

        /** Highest index in the FROM list this node reads. */
        int maxAlias()
        {
            int m = 0;
            for (Node k : kids)
            {
                m = Math.max(m, k.maxAlias());
            }
            return m;
        }
    }

    private static final class From
    {
        String type;
        boolean all;
        String alias;
    }

    private static final class Attr extends Node
    {
        final String qual;
        final String name;
        int idx;
        DqlStore.AttrDef def;

        Attr(String qual, String name)
        {
            this.qual = qual;
            this.name = name;
        }

        void resolve(DqlStore store, List<From> froms)
        {
            for (int i = 0; i < froms.size(); i++)
            {
                From f = froms.get(i);
                if (qual != null && !qual.equals(f.alias) && !qual.equals(f.type))
                {
                    continue;
                }
                DqlStore.AttrDef d = store.getAttr(f.type, name);
                if (d != null || isPseudo(name))
                {
                    idx = i;
                    def = d;
                    return;
                }
                if (qual != null)
                {
                    throw fail("type " + f.type + " has no attribute " + name);
                }
            }
            throw fail(qual != null ? "unknown type or alias " + qual
                : "no attribute " + name + " in " + typeNames(froms));
        }

        boolean repeating()
        {
            return def != null && def.repeating;
        }

        int type()
        {
            if (def != null)
            {
                return def.datatype;
            }
            return name.equals("r_object_id") ? DqlStore.ID : name.equals("i_position") ? DqlStore.INTEGER
                : DqlStore.STRING;
        }

        int maxAlias()
        {
            return idx;
        }

        Object eval(Ctx c)
        {
            if (def == null && name.equals("i_position"))
            {
                return Integer.valueOf(-(Math.max(c.any, 0) + 1));
            }
            String id = c.ids[idx];
            if (def == null)
            {
                return name.equals("r_object_id") ? id : c.store.getTypeName(id);
            }
            Object v = c.store.getValue(id, name);
            if (def.repeating && c.any >= 0)
            {
                List<?> l = asList(v);
                return c.any < l.size() ? l.get(c.any) : null;
            }
            return v;
        }
    }

    private static boolean isPseudo(String name)
    {
        return name.equals("r_object_id") || name.equals("r_object_type") || name.equals("i_position");
    }

    private static String typeNames(List<From> froms)
    {
        StringBuilder b = new StringBuilder();
        for (From f : froms)
        {
            b.append(b.length() > 0 ? ", " : "").append(f.type);
        }
        return b.toString();
    }

    private static final class Lit extends Node
    {
        final Object value;

        Lit(Object value)
        {
            this.value = value;
        }

        Object eval(Ctx c)
        {
            return value;
        }

        int type()
        {
            return value instanceof Boolean ? DqlStore.BOOLEAN : value instanceof Integer ? DqlStore.INTEGER
                : value instanceof Double ? DqlStore.DOUBLE : value instanceof Date ? DqlStore.TIME
                : DqlStore.STRING;
        }
    }

    /** ID('..'), DATE(..), DATEDIFF(..). */
    private static final class Fn extends Node
    {
        final String fn;
        final String arg;
        final String fmt;

        Fn(String fn, String arg, String fmt, Node... kids)
        {
            this.fn = fn;
            this.arg = arg;
            this.fmt = fmt;
            this.kids = kids;
        }

        int type()
        {
            return fn.equals("id") ? DqlStore.ID : fn.equals("date") ? DqlStore.TIME : DqlStore.INTEGER;
        }

        Object eval(Ctx c)
        {
            if (fn.equals("id"))
            {
                return arg;
            }
            if (fn.equals("date"))
            {
                return fmt == null ? dateWord(arg) : parseDate(arg, fmt);
            }
            Date a = (Date) canon(kids[0].eval(c), DqlStore.TIME);
            Date b = (Date) canon(kids[1].eval(c), DqlStore.TIME);
            return a == null || b == null ? null : Integer.valueOf(dateDiff(arg, a, b));
        }
    }

    /** AND, OR, NOT. */
    private static final class Logic extends Node
    {
        final char op;

        Logic(char op, Node... kids)
        {
            this.op = op;
            this.kids = kids;
        }

        boolean test(Ctx c)
        {
            return op == '!' ? !kids[0].test(c) : op == '&' ? kids[0].test(c) && kids[1].test(c)
                : kids[0].test(c) || kids[1].test(c);
        }
    }

    /** ANY attr ... or ANY (...): true when the condition holds at one index of the repeating attributes. */
    private static final class Any extends Node
    {
        final List<Attr> attrs;

        Any(Node p, List<Attr> attrs)
        {
            kids = new Node[] {p};
            this.attrs = attrs;
        }

        boolean test(Ctx c)
        {
            int saved = c.any;
            try
            {
                c.any = -1;
                int n = 1;
                for (Attr a : attrs)
                {
                    if (a.repeating())
                    {
                        n = Math.max(n, asList(a.eval(c)).size());
                    }
                }
                for (int i = 0; i < n; i++)
                {
                    c.any = i;
                    if (kids[0].test(c))
                    {
                        return true;
                    }
                }
                return false;
            }
            finally
            {
                c.any = saved;
            }
        }
    }

    private static final class Compare extends Node
    {
        final String op;

        Compare(Node l, String op, Node r)
        {
            kids = new Node[] {l, r};
            this.op = op;
        }

        boolean test(Ctx c)
        {
            int dt = typeOf(kids[0], kids[1]);
            for (Object a : values(kids[0].eval(c)))
            {
                for (Object b : values(kids[1].eval(c)))
                {
                    if (compare(op, canon(a, dt), canon(b, dt)))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static final class IsNull extends Node
    {
        final boolean not;

        /** IS [NOT] NULL: no value, the null date or the empty string. */
        IsNull(Node e, boolean not)
        {
            kids = new Node[] {e};
            this.not = not;
        }

        boolean test(Ctx c)
        {
            Object v = kids[0].eval(c);
            boolean isNull = v instanceof List ? ((List<?>) v).isEmpty() : v == null || "".equals(v);
            return isNull != not;
        }
    }

    private static final class Like extends Node
    {
        final boolean not;
        final Character escape;
        Pattern pattern;

        Like(Node l, Node p, Character escape, boolean not)
        {
            kids = new Node[] {l, p};
            this.escape = escape;
            this.not = not;
        }

        boolean test(Ctx c)
        {
            if (pattern == null || !(kids[1] instanceof Lit))
            {
                pattern = likePattern((String) canon(kids[1].eval(c), DqlStore.STRING), escape);
            }
            boolean match = false;
            for (Object v : values(kids[0].eval(c)))
            {
                String s = (String) canon(v, DqlStore.STRING);
                match |= s != null && pattern.matcher(s).matches();
            }
            return match != not;
        }
    }

    private static final class In extends Node
    {
        final boolean not;
        final Select sub;
        Set<Object> subKeys;

        In(Node l, List<Node> items, Select sub, boolean not)
        {
            List<Node> k = new ArrayList<Node>();
            k.add(l);
            k.addAll(items);
            kids = k.toArray(new Node[0]);
            this.sub = sub;
            this.not = not;
        }

        boolean test(Ctx c)
        {
            int dt = typeOf(kids[0], kids[kids.length - 1]);
            Set<Object> keys;
            if (sub != null)
            {
                if (subKeys == null)
                {
                    subKeys = new HashSet<Object>();
                    for (Object[] row : sub.collect(c.store))
                    {
                        for (Object v : values(row[0]))
                        {
                            subKeys.add(canon(v, dt));
                        }
                    }
                }
                keys = subKeys;
            }
            else
            {
                keys = new HashSet<Object>();
                for (int i = 1; i < kids.length; i++)
                {
                    keys.add(canon(kids[i].eval(c), dt));
                }
            }
            boolean found = false;
            for (Object v : values(kids[0].eval(c)))
            {
                found |= keys.contains(canon(v, dt));
            }
            return found != not;
        }
    }

    /** FOLDER('path'|ID('id') [, DESCEND]): on the first type of the FROM list. */
    private static final class Folder extends Node
    {
        final boolean descend;
        String target;
        boolean resolved;
        final Map<String, Set<String>> above = new HashMap<String, Set<String>>();

        Folder(Node arg, boolean descend)
        {
            kids = new Node[] {arg};
            this.descend = descend;
        }

        boolean test(Ctx c)
        {
            if (!resolved)
            {
                String v = (String) kids[0].eval(c);
                target = kids[0] instanceof Fn ? v : c.store.getFolderIdByPath(v);
                target = target == null ? null : target.toLowerCase();
                resolved = true;
            }
            if (target == null)
            {
                return false;
            }
            for (Object f : asList(c.store.getValue(c.ids[0], "i_folder_id")))
            {
                String fid = String.valueOf(f);
                if (fid.equalsIgnoreCase(target) || descend && ancestors(c.store, fid).contains(target))
                {
                    return true;
                }
            }
            return false;
        }

        private Set<String> ancestors(DqlStore store, String fid)
        {
            Set<String> set = above.get(fid);
            if (set == null)
            {
                set = new HashSet<String>();
                List<String> todo = new ArrayList<String>(Collections.singletonList(fid));
                while (!todo.isEmpty())
                {
                    String x = todo.remove(todo.size() - 1);
                    for (Object p : asList(store.getValue(x, "i_folder_id")))
                    {
                        if (set.add(String.valueOf(p).toLowerCase()))
                        {
                            todo.add(String.valueOf(p));
                        }
                    }
                }
                above.put(fid, set);
            }
            return set;
        }
    }

    // ------------------------------------------------------------------ statements

    private abstract static class Stmt
    {
        abstract DqlResult run(DqlStore store);
    }

    private static final class Item
    {
        Node expr;
        String name;
        boolean count;

        int type()
        {
            return count ? DqlStore.INTEGER : expr.type() >= 0 ? expr.type() : DqlStore.STRING;
        }
    }

    private static final class Order
    {
        int col = -1;
        Node expr;
        boolean desc;
    }

    private static final class Select extends Stmt
    {
        boolean distinct;
        final List<Item> items = new ArrayList<Item>();
        final List<From> froms = new ArrayList<From>();
        Node where;
        final List<Order> order = new ArrayList<Order>();
        Select union;
        boolean unionAll;

        DqlResult run(DqlStore store)
        {
            DqlResult r = new DqlResult();
            for (Item it : items)
            {
                r.columns.add(it.name);
                r.datatypes.add(Integer.valueOf(it.type()));
                r.repeating.add(Boolean.valueOf(it.expr instanceof Attr && ((Attr) it.expr).repeating()));
            }
            r.rows.addAll(collect(store));
            for (Select u = this; u.union != null; u = u.union)
            {
                if (u.union.items.size() != items.size())
                {
                    throw fail("UNION of selects with different column counts");
                }
                r.rows.addAll(u.union.collect(store));
                if (!u.unionAll)
                {
                    List<Object[]> d = distinctRows(r.rows);
                    r.rows.clear();
                    r.rows.addAll(d);
                }
            }
            return r;
        }

        /** The rows of this select (without its UNION parts). */
        List<Object[]> collect(DqlStore store)
        {
            final int n = froms.size();
            Ctx c = new Ctx(store, n);
            List<List<String>> ids = new ArrayList<List<String>>();
            List<List<Node>> conds = new ArrayList<List<Node>>();
            for (From f : froms)
            {
                ids.add(new ArrayList<String>(store.objectIds(f.type, f.all)));
                conds.add(new ArrayList<Node>());
            }
            List<Node> conj = new ArrayList<Node>();
            splitAnd(where, conj);
            for (Node p : conj)
            {
                conds.get(Math.min(p.maxAlias(), n - 1)).add(p);
            }
            List<Object[][]> out = new ArrayList<Object[][]>();
            int[] count = new int[1];
            bind(c, 0, ids, conds, out, count);
            List<Object[]> rows = new ArrayList<Object[]>();
            if (!items.isEmpty() && items.get(0).count)
            {
                rows.add(new Object[] {Integer.valueOf(count[0])});
                return rows;
            }
            if (!order.isEmpty())
            {
                Collections.sort(out, (a, b) ->
                {
                    for (int i = 0; i < order.size(); i++)
                    {
                        int r = compareForSort(a[1][i], b[1][i]);
                        if (r != 0)
                        {
                            return order.get(i).desc ? -r : r;
                        }
                    }
                    return 0;
                });
            }
            for (Object[][] o : out)
            {
                rows.add(o[0]);
            }
            return distinct ? distinctRows(rows) : rows;
        }

        private void bind(Ctx c, int k, List<List<String>> ids, List<List<Node>> conds, List<Object[][]> out,
            int[] count)
        {
            next:
            for (String id : ids.get(k))
            {
                c.ids[k] = id;
                for (Node p : conds.get(k))
                {
                    if (!p.test(c))
                    {
                        continue next;
                    }
                }
                if (k + 1 < ids.size())
                {
                    bind(c, k + 1, ids, conds, out, count);
                }
                else if (!items.isEmpty() && items.get(0).count)
                {
                    count[0]++;
                }
                else
                {
                    Object[] row = new Object[items.size()];
                    for (int i = 0; i < row.length; i++)
                    {
                        row[i] = copy(items.get(i).expr.eval(c));
                    }
                    Object[] keys = new Object[order.size()];
                    for (int i = 0; i < keys.length; i++)
                    {
                        Order o = order.get(i);
                        keys[i] = o.col >= 0 ? row[o.col] : o.expr.eval(c);
                    }
                    out.add(new Object[][] {row, keys});
                }
            }
        }
    }

    /** SET/APPEND/REMOVE/TRUNCATE/LINK/SETFILE of UPDATE and CREATE. */
    private static final class Change
    {
        String op;
        String attr;
        Node index;
        Node value;
        String text;
        String format;
    }

    private static final class Update extends Stmt
    {
        String kind; // update, delete, create
        From from;
        Node where;
        final List<Change> changes = new ArrayList<Change>();

        DqlResult run(DqlStore store)
        {
            DqlResult r = new DqlResult();
            Ctx c = new Ctx(store, 1);
            Object answer;
            if (kind.equals("create"))
            {
                String id = store.newObject(from.type);
                c.ids[0] = id;
                for (Change ch : changes)
                {
                    id = apply(c, ch);
                }
                store.save(id);
                for (Change ch : changes)
                {
                    // a modify date the script sets (a saved repository's) is kept
                    if ("r_modify_date".equals(ch.attr))
                    {
                        apply(c, ch);
                    }
                }
                answer = id;
            }
            else
            {
                List<String> hits = new ArrayList<String>();
                for (String id : new ArrayList<String>(store.objectIds(from.type, from.all)))
                {
                    c.ids[0] = id;
                    if (where == null || where.test(c))
                    {
                        hits.add(id);
                    }
                }
                for (String id : hits)
                {
                    c.ids[0] = id;
                    if (kind.equals("delete"))
                    {
                        store.destroy(id);
                    }
                    else
                    {
                        for (Change ch : changes)
                        {
                            apply(c, ch);
                        }
                        store.save(id);
                    }
                }
                answer = Integer.valueOf(hits.size());
            }
            r.columns.add(kind.equals("create") ? "object_created" : "objects_" + kind + "d");
            r.datatypes.add(Integer.valueOf(kind.equals("create") ? DqlStore.ID : DqlStore.INTEGER));
            r.repeating.add(Boolean.FALSE);
            r.rows.add(new Object[] {answer});
            return r;
        }

        /** Applies one change to the object bound in c; answers its id (a SET r_object_id may change it). */
        private String apply(Ctx c, Change ch)
        {
            DqlStore store = c.store;
            String id = c.ids[0];
            if (ch.op.equals("link"))
            {
                store.link(id, ch.text);
                return id;
            }
            if (ch.op.equals("setfile"))
            {
                store.setFile(id, ch.text, ch.format);
                return id;
            }
            DqlStore.AttrDef def = changedAttr(store, from.type, ch);
            Object v = ch.value == null ? null : toStore(ch.value.eval(c), def.datatype);
            int index = ch.index == null ? -1 : ((Number) canon(ch.index.eval(c), DqlStore.INTEGER)).intValue();
            if (ch.op.equals("append"))
            {
                store.appendValue(id, ch.attr, v);
            }
            else if (ch.op.equals("remove"))
            {
                List<?> l = asList(store.getValue(id, ch.attr));
                for (int i = l.size() - 1; i >= 0; i--)
                {
                    if (index >= 0 ? i == index
                        : Objects.equals(canon(l.get(i), def.datatype), canon(v, def.datatype)))
                    {
                        store.removeValue(id, ch.attr, i);
                    }
                }
            }
            else if (ch.op.equals("truncate"))
            {
                List<Object> l = new ArrayList<Object>(asList(store.getValue(id, ch.attr)));
                store.setValue(id, ch.attr, new ArrayList<Object>(l.subList(0, Math.min(Math.max(index, 0),
                    l.size()))));
            }
            else if (def.repeating)
            {
                List<Object> l = new ArrayList<Object>(asList(store.getValue(id, ch.attr)));
                int i = Math.max(index, 0);
                if (i > l.size())
                {
                    throw fail("index " + i + " beyond the values of " + ch.attr);
                }
                if (i == l.size())
                {
                    l.add(i, v);
                }
                else
                {
                    l.set(i, v);
                }
                store.setValue(id, ch.attr, l);
            }
            else
            {
                store.setValue(id, ch.attr, v);
                if (ch.attr.equals("r_object_id") && v != null && !v.equals(id) && exists(store, (String) v))
                {
                    c.ids[0] = (String) v;
                    return (String) v;
                }
            }
            return id;
        }
    }

    /** The attribute a change sets; a DqlError when the type has none or it cannot take the change. */
    private static DqlStore.AttrDef changedAttr(DqlStore store, String type, Change ch)
    {
        DqlStore.AttrDef def = store.getAttr(type, ch.attr);
        if (def == null && ch.attr.equals("r_object_id"))
        {
            def = new DqlStore.AttrDef("r_object_id", DqlStore.ID, false);
        }
        if (def == null)
        {
            throw fail("type " + type + " has no attribute " + ch.attr);
        }
        if (!def.repeating && (ch.index != null || !ch.op.equals("set")))
        {
            throw fail(ch.op.toUpperCase() + " of the single attribute " + ch.attr);
        }
        return def;
    }

    private static boolean exists(DqlStore store, String id)
    {
        try
        {
            return store.getTypeName(id) != null;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    private static final class CreateType extends Stmt
    {
        String name;
        String superType;
        final List<DqlStore.AttrDef> attrs = new ArrayList<DqlStore.AttrDef>();

        DqlResult run(DqlStore store)
        {
            if (store.typeExists(name))
            {
                throw fail("type " + name + " already exists");
            }
            if (superType != null && !store.typeExists(superType))
            {
                throw fail("no type " + superType);
            }
            store.createType(name, superType, attrs);
            String id = NULL_ID;
            if (store.typeExists("dm_type") && store.getAttr("dm_type", "name") != null)
            {
                for (String t : store.objectIds("dm_type", false))
                {
                    if (name.equals(store.getValue(t, "name")))
                    {
                        id = t;
                    }
                }
            }
            DqlResult r = new DqlResult();
            r.columns.add("new_object_id");
            r.datatypes.add(Integer.valueOf(DqlStore.ID));
            r.repeating.add(Boolean.FALSE);
            r.rows.add(new Object[] {id});
            return r;
        }
    }

    // ------------------------------------------------------------------ parser

    private static final class Parser
    {
        private final DqlStore m_store;
        private final String m_text;
        private final List<Tok> m_toks;
        private int m_pos;
        /** Attribute references read since the start of the current select, resolved at its end. */
        private List<Attr> m_pending = new ArrayList<Attr>();

        Parser(DqlStore store, String text)
        {
            m_store = store;
            m_text = text;
            m_toks = lex(text);
        }

        private Tok peek(int ahead)
        {
            return m_toks.get(Math.min(m_pos + ahead, m_toks.size() - 1));
        }

        private Tok next()
        {
            Tok t = peek(0);
            if (t.kind != 'e')
            {
                m_pos++;
            }
            return t;
        }

        private boolean accept(String word)
        {
            if (peek(0).is(word))
            {
                m_pos++;
                return true;
            }
            return false;
        }

        private void expect(String word)
        {
            if (!accept(word))
            {
                throw fail("expected " + word.toUpperCase() + " but found " + peek(0));
            }
        }

        private String ident()
        {
            Tok t = next();
            if (t.kind != 'i')
            {
                throw fail("expected a name but found " + t);
            }
            return t.text.toLowerCase();
        }

        private String string()
        {
            Tok t = next();
            if (t.kind != 's')
            {
                throw fail("expected a quoted string but found " + t);
            }
            return t.text;
        }

        Stmt statement()
        {
            Stmt s;
            if (accept("select"))
            {
                s = select();
            }
            else if (accept("update"))
            {
                s = update("update");
            }
            else if (accept("delete"))
            {
                s = update("delete");
            }
            else if (accept("create"))
            {
                s = accept("type") ? createType() : update("create");
            }
            else
            {
                throw fail("unknown statement " + peek(0));
            }
            accept(";");
            if (peek(0).kind != 'e')
            {
                throw fail("unexpected " + peek(0));
            }
            return s;
        }

        private Select select()
        {
            List<Attr> outer = m_pending;
            m_pending = new ArrayList<Attr>();
            Select s = new Select();
            s.distinct = accept("distinct");
            if (!s.distinct)
            {
                accept("all");
            }
            boolean star = accept("*");
            while (!star)
            {
                s.items.add(item());
                if (!accept(","))
                {
                    break;
                }
            }
            expect("from");
            do
            {
                s.froms.add(from());
            }
            while (accept(","));
            if (star)
            {
                for (From f : s.froms)
                {
                    for (DqlStore.AttrDef d : m_store.getAttrs(f.type))
                    {
                        Item it = new Item();
                        it.expr = attr(f.alias != null ? f.alias : f.type, d.name);
                        it.name = d.name;
                        s.items.add(it);
                    }
                }
            }
            for (Item it : s.items)
            {
                if (it.count && s.items.size() > 1)
                {
                    throw fail("count(*) with other columns needs GROUP BY, which is not supported");
                }
            }
            if (accept("where"))
            {
                s.where = or();
            }
            // GROUP BY and HAVING are rejected here with a DqlError, while a full DQL server
            // accepts both and groups the rows.
            if (peek(0).is("group") || peek(0).is("having"))
            {
                throw fail("GROUP BY is not supported");
            }
            if (accept("union"))
            {
                s.unionAll = accept("all");
                expect("select");
                s.union = select();
            }
            if (accept("order"))
            {
                expect("by");
                do
                {
                    s.order.add(order(s));
                }
                while (accept(","));
            }
            // ENABLE hints are read and dropped, so the listed hints have no effect on the rows. A
            // DQL server applies them; for example, RETURN_TOP caps the number of rows returned.
            if (accept("enable"))
            {
                skipParens();
            }
            for (Attr a : m_pending)
            {
                a.resolve(m_store, s.froms);
            }
            m_pending = outer;
            return s;
        }

        private Item item()
        {
            Item it = new Item();
            int start = peek(0).pos;
            // COUNT(*) is the only aggregate this stub reads. MAX, MIN, SUM, AVG and COUNT(attr)
            // end up in value() as a name followed by an unexpected parenthesis, unlike in a DQL
            // server, which evaluates them.
            if (peek(0).is("count") && peek(1).is("("))
            {
                m_pos += 2;
                expect("*");
                expect(")");
                it.count = true;
                it.name = "count(*)";
            }
            else
            {
                it.expr = value();
                it.name = it.expr instanceof Attr ? ((Attr) it.expr).name
                    : m_text.substring(start, peek(-1).end).replaceAll("\\s+", "").toLowerCase();
            }
            if (accept("as") || peek(0).kind == 'i' && !RESERVED.contains(peek(0).text.toLowerCase()))
            {
                it.name = ident();
            }
            return it;
        }

        private From from()
        {
            From f = new From();
            f.type = ident();
            if (!m_store.typeExists(f.type))
            {
                throw fail("no type " + f.type);
            }
            if (peek(0).is("(") && peek(1).is("all") && peek(2).is(")"))
            {
                m_pos += 3;
                f.all = true;
            }
            if (peek(0).kind == 'i' && !RESERVED.contains(peek(0).text.toLowerCase()))
            {
                f.alias = ident();
            }
            return f;
        }

        private Order order(Select s)
        {
            Order o = new Order();
            Tok t = peek(0);
            if (t.kind == 'n')
            {
                next();
                o.col = Integer.parseInt(t.text) - 1;
                if (o.col < 0 || o.col >= s.items.size())
                {
                    throw fail("ORDER BY " + t.text + " is not a column");
                }
            }
            else
            {
                if (t.kind == 'i' && !peek(1).is(".") && !peek(1).is("("))
                {
                    for (int i = 0; i < s.items.size() && o.col < 0; i++)
                    {
                        o.col = s.items.get(i).name.equals(t.text.toLowerCase()) ? i : -1;
                    }
                }
                if (o.col >= 0)
                {
                    next();
                }
                else
                {
                    o.expr = value();
                }
            }
            o.desc = accept("desc");
            if (!o.desc)
            {
                accept("asc");
            }
            return o;
        }

        private void skipParens()
        {
            expect("(");
            for (int depth = 1; depth > 0; )
            {
                Tok t = next();
                if (t.kind == 'e')
                {
                    throw fail("unbalanced parentheses");
                }
                depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            }
        }

        private Attr attr(String qual, String name)
        {
            Attr a = new Attr(qual, name);
            m_pending.add(a);
            return a;
        }

        /** UPDATE/DELETE type [(ALL)] OBJECT[S] ... and CREATE type OBJECT ... */
        private Update update(String kind)
        {
            Update u = new Update();
            u.kind = kind;
            u.from = from();
            if (!accept("object"))
            {
                expect("objects");
            }
            while (!kind.equals("delete") && peek(0).kind == 'i' && !peek(0).is("where"))
            {
                Change ch = change();
                if (ch.attr != null)
                {
                    changedAttr(m_store, u.from.type, ch);
                }
                u.changes.add(ch);
                accept(",");
            }
            if (!kind.equals("create") && accept("where"))
            {
                u.where = or();
            }
            for (Attr a : m_pending)
            {
                a.resolve(m_store, Collections.singletonList(u.from));
            }
            return u;
        }

        private Change change()
        {
            Change ch = new Change();
            ch.op = ident();
            if (ch.op.equals("link"))
            {
                ch.text = string();
                return ch;
            }
            if (ch.op.equals("setfile"))
            {
                ch.text = string();
                expect("with");
                expect("content_format");
                expect("=");
                ch.format = string();
                return ch;
            }
            if (!Arrays.asList("set", "append", "remove", "truncate").contains(ch.op))
            {
                throw fail("unknown change " + ch.op.toUpperCase());
            }
            ch.attr = ident();
            if (accept("["))
            {
                ch.index = value();
                expect("]");
            }
            if (ch.op.equals("truncate") || ch.op.equals("remove") && ch.index != null)
            {
                return ch;
            }
            expect("=");
            ch.value = value();
            return ch;
        }

        private CreateType createType()
        {
            CreateType t = new CreateType();
            t.name = ident();
            if (accept("("))
            {
                do
                {
                    t.attrs.add(attrDef());
                }
                while (accept(","));
                expect(")");
            }
            expect("with");
            expect("supertype");
            t.superType = accept("null") ? null : ident();
            accept("publish");
            return t;
        }

        /** name datatype[(size)] [REPEATING] */
        private DqlStore.AttrDef attrDef()
        {
            String name = ident();
            String dt = ident();
            if (accept("("))
            {
                next();
                expect(")");
            }
            // indexes of the first six are the DqlStore constants
            int type = Arrays.asList("boolean", "integer", "string", "id", "time", "double", "int",
                "smallint", "char", "date", "float").indexOf(dt);
            if (type < 0)
            {
                throw fail("unknown datatype " + dt);
            }
            type = type < 6 ? type : type < 8 ? DqlStore.INTEGER : type < 9 ? DqlStore.STRING
                : type < 10 ? DqlStore.TIME : DqlStore.DOUBLE;
            return new DqlStore.AttrDef(name, type, accept("repeating"));
        }

        // conditions

        private Node or()
        {
            Node a = and();
            while (accept("or"))
            {
                a = new Logic('|', a, and());
            }
            return a;
        }

        private Node and()
        {
            Node a = not();
            while (accept("and"))
            {
                a = new Logic('&', a, not());
            }
            return a;
        }

        private Node not()
        {
            return accept("not") ? new Logic('!', not()) : primary();
        }

        private Node primary()
        {
            if (accept("("))
            {
                Node p = or();
                expect(")");
                return p;
            }
            if (accept("any"))
            {
                int mark = m_pending.size();
                Node p = peek(0).is("(") ? primary() : comparison();
                return new Any(p, new ArrayList<Attr>(m_pending.subList(mark, m_pending.size())));
            }
            if (peek(0).is("folder") && peek(1).is("("))
            {
                m_pos += 2;
                Node arg = peek(0).is("id") ? value() : new Lit(string());
                boolean descend = false;
                if (accept(","))
                {
                    expect("descend");
                    descend = true;
                }
                expect(")");
                return new Folder(arg, descend);
            }
            return comparison();
        }

        private Node comparison()
        {
            Node l = value();
            if (accept("is"))
            {
                boolean not = accept("not");
                String kind = ident();
                if (!kind.equals("null"))
                {
                    throw fail("IS " + kind.toUpperCase() + " is not a null test");
                }
                return new IsNull(l, not);
            }
            boolean not = accept("not");
            if (accept("like"))
            {
                Node p = value();
                Character esc = null;
                if (accept("escape"))
                {
                    String e = string();
                    if (e.length() != 1)
                    {
                        throw fail("ESCAPE needs one character");
                    }
                    esc = Character.valueOf(e.charAt(0));
                }
                return new Like(l, p, esc, not);
            }
            if (accept("in"))
            {
                expect("(");
                List<Node> items = new ArrayList<Node>();
                Select sub = null;
                if (accept("select"))
                {
                    sub = select();
                    if (sub.items.size() != 1)
                    {
                        throw fail("a subquery in IN must select one column");
                    }
                }
                else if (!peek(0).is(")"))
                {
                    do
                    {
                        items.add(value());
                    }
                    while (accept(","));
                }
                expect(")");
                return new In(l, items, sub, not);
            }
            if (not)
            {
                throw fail("NOT must be followed by LIKE or IN here, found " + peek(0));
            }
            Tok op = next();
            if (op.kind != 'o' || !Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=").contains(op.text))
            {
                throw fail("expected a comparison but found " + op);
            }
            return new Compare(l, op.text.equals("!=") ? "<>" : op.text, value());
        }

        // values

        private Node value()
        {
            Tok t = next();
            if (t.is("("))
            {
                Node v = value();
                expect(")");
                return v;
            }
            if (t.is("-") && peek(0).kind == 'n')
            {
                return new Lit(number("-" + next().text));
            }
            if (t.kind == 'n')
            {
                return new Lit(number(t.text));
            }
            if (t.kind == 's')
            {
                return new Lit(t.text);
            }
            if (t.kind != 'i')
            {
                throw fail("expected a value but found " + t);
            }
            String w = t.text.toLowerCase();
            if (w.equals("true") || w.equals("false"))
            {
                return new Lit(Boolean.valueOf(w.equals("true")));
            }
            if (peek(0).is("(") && Arrays.asList("id", "date", "datediff").contains(w))
            {
                next();
                Fn f;
                if (w.equals("id"))
                {
                    f = new Fn(w, string().toLowerCase(), null);
                }
                else if (w.equals("date"))
                {
                    if (peek(0).kind == 's')
                    {
                        String s = string();
                        f = new Fn(w, s, accept(",") ? string() : "");
                    }
                    else
                    {
                        String word = ident();
                        if (!Arrays.asList("now", "today", "yesterday", "tomorrow").contains(word))
                        {
                            throw fail("unknown DATE(" + word + ")");
                        }
                        f = new Fn(w, word, null);
                    }
                }
                else
                {
                    String unit = ident();
                    expect(",");
                    Node a = value();
                    expect(",");
                    f = new Fn(w, unit, null, a, value());
                }
                expect(")");
                return f;
            }
            if (accept("."))
            {
                return attr(w, ident());
            }
            return attr(null, w);
        }
    }

    // ------------------------------------------------------------------ values

    private static Object number(String s)
    {
        try
        {
            return s.indexOf('.') >= 0 ? (Object) Double.valueOf(s) : (Object) Integer.valueOf(s);
        }
        catch (NumberFormatException e)
        {
            throw fail("bad number " + s);
        }
    }

    private static List<?> asList(Object v)
    {
        return v instanceof List ? (List<?>) v : v == null ? Collections.emptyList() : Collections.singletonList(v);
    }

    /** The values to compare: the elements of a repeating value, else the value itself. */
    private static List<?> values(Object v)
    {
        return v instanceof List ? (List<?>) v : Collections.singletonList(v);
    }

    private static Object copy(Object v)
    {
        return v instanceof List ? new ArrayList<Object>((List<?>) v) : v;
    }

    private static int typeOf(Node a, Node b)
    {
        int t = a instanceof Attr || a instanceof Fn ? a.type() : -1;
        if (t < 0)
        {
            t = b instanceof Attr || b instanceof Fn ? b.type() : a.type();
        }
        return t >= 0 ? t : DqlStore.STRING;
    }

    /** A value as the datatype compares it: Boolean, Double, Date, or String (ids lower case). */
    private static Object canon(Object v, int dt)
    {
        if (v == null)
        {
            return null;
        }
        switch (dt)
        {
            case DqlStore.BOOLEAN:
                if (v instanceof Boolean)
                {
                    return v;
                }
                if (v instanceof Number)
                {
                    return Boolean.valueOf(((Number) v).doubleValue() != 0);
                }
                String b = v.toString().trim().toUpperCase();
                if (Arrays.asList("T", "TRUE", "1", "Y", "YES").contains(b))
                {
                    return Boolean.TRUE;
                }
                if (Arrays.asList("F", "FALSE", "0", "N", "NO", "").contains(b))
                {
                    return Boolean.FALSE;
                }
                throw fail("not a boolean: " + v);
            case DqlStore.INTEGER:
            case DqlStore.DOUBLE:
                if (v instanceof Number)
                {
                    return Double.valueOf(((Number) v).doubleValue());
                }
                if (v instanceof Boolean)
                {
                    return Double.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
                }
                try
                {
                    String s = v.toString().trim();
                    return s.length() == 0 ? null : Double.valueOf(s);
                }
                catch (NumberFormatException e)
                {
                    throw fail("not a number: '" + v + "'");
                }
            case DqlStore.TIME:
                return v instanceof Date ? v : parseDate(v.toString(), "");
            case DqlStore.ID:
                return v.toString().trim().toLowerCase();
            default:
                if (v instanceof Date)
                {
                    return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format((Date) v);
                }
                if (v instanceof Double && ((Double) v).doubleValue() == Math.rint((Double) v))
                {
                    return String.valueOf(((Double) v).longValue());
                }
                return v.toString();
        }
    }

    /** A value as the store keeps it for the datatype. */
    private static Object toStore(Object v, int dt)
    {
        Object c = canon(v, dt);
        if (c == null && dt != DqlStore.TIME)
        {
            c = canon(dt == DqlStore.BOOLEAN ? "F" : dt == DqlStore.STRING || dt == DqlStore.ID ? "" : "0", dt);
        }
        if (dt == DqlStore.INTEGER)
        {
            return Integer.valueOf(((Double) c).intValue());
        }
        return dt == DqlStore.ID && v != null ? v.toString().trim() : c;
    }

    private static boolean compare(String op, Object a, Object b)
    {
        if (op.equals("="))
        {
            return Objects.equals(a, b);
        }
        if (op.equals("<>"))
        {
            return !Objects.equals(a, b);
        }
        if (a == null || b == null)
        {
            return false;
        }
        @SuppressWarnings("unchecked")
        int r = ((Comparable<Object>) a).compareTo(b);
        return op.equals("<") ? r < 0 : op.equals(">") ? r > 0 : op.equals("<=") ? r <= 0 : r >= 0;
    }

    private static int compareForSort(Object a, Object b)
    {
        if (a instanceof List)
        {
            a = ((List<?>) a).isEmpty() ? null : ((List<?>) a).get(0);
        }
        if (b instanceof List)
        {
            b = ((List<?>) b).isEmpty() ? null : ((List<?>) b).get(0);
        }
        if (a == null || b == null)
        {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number)
        {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable)
        {
            @SuppressWarnings("unchecked")
            int r = ((Comparable<Object>) a).compareTo(b);
            return r;
        }
        return a.toString().compareTo(b.toString());
    }

    private static List<Object[]> distinctRows(List<Object[]> rows)
    {
        Set<List<Object>> seen = new LinkedHashSet<List<Object>>();
        List<Object[]> out = new ArrayList<Object[]>();
        for (Object[] r : rows)
        {
            if (seen.add(Arrays.asList(r)))
            {
                out.add(r);
            }
        }
        return out;
    }

    private static void splitAnd(Node p, List<Node> out)
    {
        if (p instanceof Logic && ((Logic) p).op == '&')
        {
            splitAnd(p.kids[0], out);
            splitAnd(p.kids[1], out);
        }
        else if (p != null)
        {
            out.add(p);
        }
    }

    private static Pattern likePattern(String like, Character escape)
    {
        StringBuilder b = new StringBuilder();
        String s = like == null ? "" : like;
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (escape != null && ch == escape.charValue() && i + 1 < s.length())
            {
                b.append(Pattern.quote(String.valueOf(s.charAt(++i))));
            }
            else if (ch == '%')
            {
                b.append(".*");
            }
            else if (ch == '_')
            {
                b.append('.');
            }
            else
            {
                b.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(b.toString(), Pattern.DOTALL);
    }

    // ------------------------------------------------------------------ dates

    private static final String[] DATE_FORMATS = {"MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
        "dd-MMM-yyyy HH:mm:ss", "dd-MMM-yyyy"};

    private static Date dateWord(String word)
    {
        Calendar cal = Calendar.getInstance();
        if (!word.equals("now"))
        {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DATE, word.equals("yesterday") ? -1 : word.equals("tomorrow") ? 1 : 0);
        }
        return cal.getTime();
    }

    /** A date from text, in a DQL format (mm/dd/yyyy hh:mi:ss) or java pattern, or the usual forms. */
    private static Date parseDate(String text, String format)
    {
        String s = text.trim();
        if (s.length() == 0 || s.equalsIgnoreCase("nulldate"))
        {
            return null;
        }
        String[] formats = format == null || format.length() == 0 ? DATE_FORMATS : new String[] {javaPattern(format)};
        for (String f : formats)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.ENGLISH);
            sdf.setLenient(false);
            ParsePosition pp = new ParsePosition(0);
            Date d = sdf.parse(s, pp);
            if (d != null && pp.getIndex() == s.length())
            {
                return d;
            }
        }
        throw fail("cannot read the date '" + text + "'");
    }

    private static String javaPattern(String dql)
    {
        if (dql.contains("M") && dql.contains("m") || dql.contains("H"))
        {
            return dql;
        }
        String f = dql.toLowerCase();
        String[][] map = {{"month", "MMMM"}, {"mon", "MMM"}, {"yyyy", "yyyy"}, {"yy", "yy"}, {"mm", "MM"},
            {"dd", "dd"}, {"hh", "HH"}, {"mi", "mm"}, {"ss", "ss"}};
        StringBuilder b = new StringBuilder();
        outer:
        for (int i = 0; i < f.length(); )
        {
            for (String[] m : map)
            {
                if (f.startsWith(m[0], i))
                {
                    b.append(m[1]);
                    i += m[0].length();
                    continue outer;
                }
            }
            char ch = f.charAt(i++);
            b.append(Character.isLetter(ch) ? "'" + ch + "'" : String.valueOf(ch));
        }
        return b.toString();
    }

    private static int dateDiff(String unit, Date a, Date b)
    {
        String u = unit.toLowerCase();
        if (u.startsWith("year") || u.equals("yy"))
        {
            return field(b, Calendar.YEAR) - field(a, Calendar.YEAR);
        }
        if (u.startsWith("month") || u.equals("mm"))
        {
            return (field(b, Calendar.YEAR) - field(a, Calendar.YEAR)) * 12 + field(b, Calendar.MONTH)
                - field(a, Calendar.MONTH);
        }
        long days = (b.getTime() - a.getTime()) / 86400000L;
        if (u.startsWith("week") || u.equals("wk"))
        {
            return (int) (days / 7);
        }
        if (u.startsWith("day") || u.equals("dd"))
        {
            return (int) days;
        }
        throw fail("unknown DATEDIFF unit " + unit);
    }

    private static int field(Date d, int field)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal.get(field);
    }
}
