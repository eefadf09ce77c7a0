/*
 * Stand-in for the repository server (see stubs/ in the README): the in-memory repository of one
 * docbase. Not part of the product.
 */
package com.seldevia.fc.client.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.seldevia.fc.client.impl.dql.DqlStore;
import com.seldevia.fc.client.impl.dql.DqlStore.AttrDef;

/**
 * One repository per docbase name, shared by the JVM (open). It holds the types (the stand-in's base
 * types below and those created by DQL CREATE TYPE, each mirrored by a dm_type object), the objects
 * (attribute values as DqlStore describes them) and the content bytes (one dmr_content object per
 * format and page of a sysobject). Callers synchronize on the repository for compound changes; each
 * method here is synchronized.
 */
public class Repository
{
    /** The name of the user that owns the docbase (a superuser, created with the docbase). */
    public static final String OWNER = "dmadmin";

    /** A type: its supertype and its own attributes. */
    public static class TypeDef
    {
        public final String name;
        public final String superName;
        public final Map<String, AttrDef> attrs = new LinkedHashMap<String, AttrDef>();

        TypeDef(String name, String superName)
        {
            this.name = name;
            this.superName = superName;
        }
    }

    /** An object: its id, type and attribute values (a List for a repeating attribute). */
    public static class Obj
    {
        public String id;
        public String type;
        public final Map<String, Object> values = new LinkedHashMap<String, Object>();
        public boolean saved;

        Obj(String id, String type)
        {
            this.id = id;
            this.type = type;
        }
    }

    /**
     * The base types: "name super attr:kind,...", kind s(tring) i(nt) b(oolean) d(ouble) t(ime) id,
     * a trailing * for a repeating attribute.
     */
    private static final String[] BASE_TYPES = {
        "dm_persistent - r_object_id:id,r_object_type:s,i_vstamp:i,r_aspect_name:s*",
        "dm_sysobject dm_persistent object_name:s,title:s,subject:s,authors:s*,keywords:s*,owner_name:s,"
            + "owner_permit:i,group_name:s,group_permit:i,world_permit:i,acl_name:s,acl_domain:s,language_code:s,"
            + "log_entry:s,a_status:s,a_is_hidden:b,a_archive:b,a_content_type:s,a_full_text:b,a_storage_type:s,"
            + "a_special_app:s,a_application_type:s,a_effective_date:t*,a_expiration_date:t*,a_publish_formats:s*,"
            + "a_effective_label:s*,a_effective_flag:s*,a_category:s,a_is_template:b,a_controlling_app:s,"
            + "a_extended_properties:s*,a_compound_architecture:s,a_link_resolved:b,a_webc_url:s,"
            + "r_creation_date:t,r_modify_date:t,r_modifier:s,r_access_date:t,r_creator_name:s,r_version_label:s*,"
            + "r_lock_owner:s,r_lock_date:t,r_lock_machine:s,r_page_cnt:i,r_content_size:i,r_full_content_size:d,"
            + "r_link_cnt:i,r_is_virtual_doc:i,r_policy_id:id,r_current_state:i,r_resume_state:i,r_alias_set_id:id,"
            + "r_immutable_flag:b,r_frozen_flag:b,r_is_public:b,resolution_label:s,i_chronicle_id:id,"
            + "i_antecedent_id:id,i_has_folder:b,i_folder_id:id*,i_contents_id:id,i_cabinet_id:id,i_is_deleted:b,"
            + "i_reference_cnt:i,i_is_reference:b,i_is_replica:b,i_latest_flag:b,i_direct_dsc:b",
        "dm_document dm_sysobject ",
        "dm_folder dm_sysobject r_folder_path:s*,r_ancestor_id:id*",
        "dm_cabinet dm_folder is_private:b",
        "dm_relation dm_persistent relation_name:s,parent_id:id,child_id:id,child_label:s,permanent_link:b,"
            + "order_no:i,effective_date:t,expiration_date:t,description:s",
        "dm_relation_type dm_persistent relation_name:s,parent_type:s,child_type:s,description:s,"
            + "security_type:s,direction_kind:i,integrity_kind:i,copy_child:i,permanent_link:b,"
            + "parent_child_label:s,child_parent_label:s",
        "dm_acl dm_persistent object_name:s,description:s,owner_name:s,globally_managed:b,acl_class:i,"
            + "r_accessor_name:s*,r_accessor_permit:i*,r_accessor_xpermit:i*,r_is_group:b*,r_is_internal:b",
        "dm_user dm_persistent user_name:s,user_os_name:s,user_address:s,user_group_name:s,user_privileges:i,"
            + "user_xprivileges:i,user_state:i,workflow_disabled:b,default_folder:s,user_source:s,acl_domain:s,"
            + "acl_name:s,user_login_name:s,description:s,client_capability:i,home_docbase:s,r_is_group:b",
        "dm_group dm_persistent group_name:s,users_names:s*,groups_names:s*,i_all_users_names:s*,owner_name:s,"
            + "description:s,group_address:s,is_private:b",
        "dm_format dm_persistent name:s,description:s,dos_extension:s,mime_type:s,can_index:b,"
            + "default_storage:id,asset_class:s,richmedia_enabled:b,filename_modifier:s,format_class:s*",
        "dm_policy dm_sysobject state_name:s*,state_description:s*,state_class:i*,entry_criteria_id:id*,"
            + "action_object_id:id*,user_criteria_id:id*,user_action_id:id*,user_postproc_id:id*,"
            + "user_criteria_ver:s*,user_action_ver:s*,user_postproc_ver:s*,allow_attach:b*,allow_schedule:b*,"
            + "return_to_base:b*,allow_demote:b*,exception_state:s*,included_type:s*,include_subtypes:b*,"
            + "type_override_id:id*,alias_set_ids:id*,app_validation:s,r_definition_state:i,"
            + "user_criteria_service:s*,user_action_service:s*,user_postproc_service:s*",
        "dm_process dm_sysobject r_definition_state:i,act_name:s*,act_def_id:id*,act_type:i*,act_choose_for:s*,"
            + "act_choose_by:s*,trigger_threshold:i*,r_link_name:s*,r_link_src_act:s*,r_link_dest_act:s*,"
            + "r_link_src_port:s*,r_link_dest_port:s*,r_link_type:i*,r_alias_set_id:id,r_perf_alias_set_id:id",
        "dm_activity dm_sysobject r_definition_state:i,exec_type:i,exec_method_id:id,exec_subtype:s,"
            + "performer_type:i,performer_name:s*,performer_flag:i,repeatable_invoke:b,transition_type:i,"
            + "transition_max_output_cnt:i,trigger_threshold:i,port_name:s*,port_type:s*,package_name:s*,"
            + "package_type:s*,package_label:s*,package_id:id*,package_flag:i*,r_condition_id:id,"
            + "sign_off_required:b,task_subject:s,resolve_type:i,resolve_pkg_name:s,control_flag:i,"
            + "timer_action:s*,timer_calendar_flag:i*,param_name:s*,param_value:s*",
        "dm_workflow dm_persistent object_name:s,process_id:id,supervisor_name:s,r_creator_name:s,"
            + "r_start_date:t,r_runtime_state:i,r_act_seqno:i*,r_act_name:s*,r_act_def_id:id*,r_act_state:i*,"
            + "r_total_witem:i*,r_complete_witem:i*,r_last_witem_id:id*,r_last_performer:s*,r_performers:i*,"
            + "r_perf_act_name:s*,r_perf_act_seqno:i*,r_component_id:id*,r_component_name:s*,"
            + "r_component_chron_id:id*,r_package_id:id*,r_package_name:s*,r_package_type:s*,r_package_label:s*,"
            + "r_package_flag:i*,r_note_id:id*,r_note_writer:s*,r_alias_set_id:id,parent_id:id,"
            + "parent_act_seqno:i,correlation_identifier:s,instruction:s",
        "dmi_workitem dm_persistent r_workflow_id:id,r_act_seqno:i,r_act_def_id:id,r_performer_name:s,"
            + "r_creation_date:t,r_due_date:t,r_priority:i,r_sign_off_req:b,r_queue_item_id:id,r_runtime_state:i,"
            + "r_exec_results:id,r_output_port:s*,r_ext_performer:s*,r_target_task_id:id,a_wq_name:s,"
            + "a_wq_doc_profile:s,return_value:i,a_held_by:s,r_handling_instruction:s",
        "dmi_queue_item dm_persistent name:s,stamp:id,sent_by:s,date_sent:t,due_date:t,event:s,item_name:s,"
            + "item_id:id,item_type:s,content_type:s,task_name:s,task_type:s,task_state:s,task_number:s,"
            + "task_subject:s,router_id:id,priority:i,message:s,dequeued_by:s,dequeued_date:t,"
            + "sign_off_required:b,a_content_type:s,source_docbase:s,target_docbase:s,delete_flag:b,"
            + "supervisor_name:s,read_flag:b,instruction_page:i,plan_start_date:t,actual_start_date:t,"
            + "next_tasks_type:s,position:d",
        "dmr_content dm_persistent parent_id:id*,page:i*,page_modifier:s*,full_format:s,rendition:i,"
            + "content_size:i,full_content_size:d,set_file:s,set_time:t,set_client:s,storage_id:id,format:id,"
            + "i_full_format:s",
        "dm_job dm_sysobject method_name:s,method_arguments:s*,method_trace_level:i,run_mode:i,run_interval:i,"
            + "run_now:b,start_date:t,expiration_date:t,a_next_invocation:t,a_last_invocation:t,"
            + "a_last_completion:t,a_current_status:s,a_last_return_code:i,a_iterations:i,max_iterations:i,"
            + "is_inactive:b,inactivate_after_failure:b,target_server:s,pass_standard_arguments:b",
        "dm_method dm_sysobject method_verb:s,method_type:s,timeout_default:i,timeout_min:i,timeout_max:i,"
            + "launch_async:b,launch_direct:b,run_as_server:b,use_method_server:b,use_method_content:b,"
            + "trace_launch:b,success_return_codes:i*,success_status:s,is_restartable:b",
        "dm_server_config dm_sysobject r_server_version:s,r_install_owner:s,r_install_domain:s,r_host_name:s,"
            + "operator_name:s,web_server_loc:s,web_server_port:i,app_server_name:s*,app_server_uri:s*",
        "dm_docbase_config dm_sysobject r_docbase_id:i,security_mode:s,r_dbms_name:s,richmedia_enabled:b,"
            + "r_server_version:s",
        "dm_webc_config dm_sysobject source_folder_id:id,target_id:id*,is_active:b,version_labels:s*,"
            + "version_label:s,source_formats:s*,effective_label:s,export_directory:s,connection_state:s,"
            + "publishing_status:s,global_publishing:b,publish_contentless_doc:b",
        "dm_webc_target dm_sysobject target_root_dir:s,target_virtual_dir:s,target_host:s,target_port:i,"
            + "connection_protocol:s,global_publishing:b,propdb_tablename:s,webc_server_id:id",
        "dm_type dm_persistent name:s,super_name:s,attr_name:s*,attr_type:i*,attr_repeating:b*,attr_count:i",
        "dm_alias_set dm_persistent object_name:s,object_description:s,owner_name:s,alias_name:s*,"
            + "alias_value:s*,alias_category:i*,alias_usr_category:i*,alias_description:s*",
        "dm_store dm_persistent name:s,store_type:i,media_type:i,r_component:id*",
        "dm_taxonomy dm_folder ",
        "dm_category dm_folder ",
        "dm_category_assign dm_persistent parent_id:id,child_id:id,assign_status:s",
        "dm_docset dm_sysobject attr_name:s*,attr_value:s*"
    };

    /** Id type tags (the first two hex digits) of the base types. */
    private static final String[][] TAGS = {
        {"dm_cabinet", "0c"}, {"dm_folder", "0b"}, {"dm_document", "09"}, {"dm_policy", "46"},
        {"dm_process", "4b"}, {"dm_activity", "4c"}, {"dm_job", "08"}, {"dm_method", "10"},
        {"dm_server_config", "3d"}, {"dm_docbase_config", "3c"}, {"dm_sysobject", "08"},
        {"dm_relation", "37"}, {"dm_relation_type", "30"}, {"dm_acl", "45"}, {"dm_user", "11"},
        {"dm_group", "12"}, {"dm_format", "27"}, {"dm_workflow", "4d"}, {"dmi_workitem", "4a"},
        {"dmi_queue_item", "1b"}, {"dmr_content", "06"}, {"dm_type", "03"}, {"dm_alias_set", "66"},
        {"dm_store", "28"}
    };

    private static final Map<String, Repository> s_docbases = new HashMap<String, Repository>();

    private final String m_name;
    private final int m_docbaseId;
    private final Map<String, TypeDef> m_types = new LinkedHashMap<String, TypeDef>();
    private final Map<String, Obj> m_objects = new LinkedHashMap<String, Obj>();
    private final Map<String, byte[]> m_content = new HashMap<String, byte[]>();
    private final Map<String, String> m_renamed = new HashMap<String, String>();
    private long m_next = 256;

    /** The repository of a docbase, created (and its init scripts run) on first use. */
    public static Repository open(String docbase) throws IllegalArgumentException
    {
        Repository repository;
        boolean created = false;
        synchronized (s_docbases)
        {
            repository = s_docbases.get(docbase);
            if (repository == null)
            {
                repository = new Repository(docbase);
                s_docbases.put(docbase, repository);
                created = true;
            }
        }
        if (created)
        {
            DocbaseScripts.opened(repository);
        }
        return repository;
    }

    /** The repositories opened so far. */
    public static Collection<Repository> all()
    {
        synchronized (s_docbases)
        {
            return new ArrayList<Repository>(s_docbases.values());
        }
    }

    private Repository(String name)
    {
        m_name = name;
        // In this stub the docbase id comes from the hash of the docbase name, masked to
        // non-negative, taken modulo 0xfffff and raised by one, so it lies from 1 to 0xfffff and
        // the same name always gives the same id. A real repository server does not derive it from
        // the name; its docbase id is set when the docbase is installed.
        m_docbaseId = (name.hashCode() & 0x7fffffff) % 0xfffff + 1;
        for (String line : BASE_TYPES)
        {
            String[] parts = line.split(" ", 3);
            List<AttrDef> attrs = new ArrayList<AttrDef>();
            if (parts.length > 2 && parts[2].trim().length() > 0)
            {
                for (String a : parts[2].split(","))
                {
                    String[] nk = a.split(":");
                    boolean rep = nk[1].endsWith("*");
                    String kind = rep ? nk[1].substring(0, nk[1].length() - 1) : nk[1];
                    attrs.add(new AttrDef(nk[0], kindOf(kind), rep));
                }
            }
            defineType(parts[0], parts[1].equals("-") ? null : parts[1], attrs);
        }
        for (TypeDef t : new ArrayList<TypeDef>(m_types.values()))
        {
            writeTypeObject(t);
        }
        Obj owner = newObject("dm_user", OWNER);
        owner.values.put("user_name", OWNER);
        owner.values.put("user_os_name", OWNER);
        owner.values.put("user_privileges", Integer.valueOf(16));
        save(owner.id);
        Obj config = newObject("dm_docbase_config", OWNER);
        config.values.put("object_name", name);
        config.values.put("r_docbase_id", Integer.valueOf(m_docbaseId));
        // The server version is a fixed string in this stub and is the same for every docbase,
        // rather than being reported by a running server.
        config.values.put("r_server_version", "5.3.0.125");
        save(config.id);
        Obj server = newObject("dm_server_config", OWNER);
        server.values.put("object_name", name);
        server.values.put("r_install_owner", OWNER);
        server.values.put("r_server_version", "5.3.0.125");
        save(server.id);
    }

    private static int kindOf(String kind)
    {
        if (kind.equals("s"))
        {
            return DqlStore.STRING;
        }
        if (kind.equals("i"))
        {
            return DqlStore.INTEGER;
        }
        if (kind.equals("b"))
        {
            return DqlStore.BOOLEAN;
        }
        if (kind.equals("d"))
        {
            return DqlStore.DOUBLE;
        }
        if (kind.equals("t"))
        {
            return DqlStore.TIME;
        }
        return DqlStore.ID;
    }

    public String getName()
    {
        return m_name;
    }

    /** The docbase id (the id's hex digits 3 to 8). */
    public int getDocbaseId()
    {
        return m_docbaseId;
    }

    // ------------------------------------------------------------------ types

    private void defineType(String name, String superName, List<AttrDef> attrs)
    {
        TypeDef def = new TypeDef(name, superName);
        for (AttrDef a : attrs)
        {
            def.attrs.put(a.name, a);
        }
        m_types.put(name, def);
    }

    public synchronized TypeDef getType(String name)
    {
        return name == null ? null : m_types.get(name.toLowerCase());
    }

    /** The types in the order they were defined (supertypes first). */
    public synchronized List<TypeDef> types()
    {
        return new ArrayList<TypeDef>(m_types.values());
    }

    public synchronized boolean isSubtypeOf(String type, String superType)
    {
        for (TypeDef t = getType(type); t != null; t = getType(t.superName))
        {
            if (t.name.equalsIgnoreCase(superType))
            {
                return true;
            }
        }
        return false;
    }

    public synchronized AttrDef getAttr(String type, String attrName)
    {
        String name = attrName.toLowerCase();
        for (TypeDef t = getType(type); t != null; t = getType(t.superName))
        {
            AttrDef a = t.attrs.get(name);
            if (a != null)
            {
                return a;
            }
        }
        return null;
    }

    public synchronized List<AttrDef> getAttrs(String type)
    {
        List<TypeDef> chain = new ArrayList<TypeDef>();
        for (TypeDef t = getType(type); t != null; t = getType(t.superName))
        {
            chain.add(0, t);
        }
        List<AttrDef> attrs = new ArrayList<AttrDef>();
        for (TypeDef t : chain)
        {
            attrs.addAll(t.attrs.values());
        }
        return attrs;
    }

    /** A new type (with its dm_type object), or more attributes for an existing one. */
    public synchronized void createType(String name, String superType, List<AttrDef> attrs)
    {
        String n = name.toLowerCase();
        TypeDef def = m_types.get(n);
        if (def == null)
        {
            String sup = superType == null || superType.length() == 0 ? "dm_persistent" : superType.toLowerCase();
            if (!m_types.containsKey(sup))
            {
                throw new IllegalArgumentException("no type " + superType + " (supertype of " + name + ")");
            }
            defineType(n, sup, new ArrayList<AttrDef>());
            def = m_types.get(n);
        }
        for (AttrDef a : attrs)
        {
            def.attrs.put(a.name.toLowerCase(), new AttrDef(a.name.toLowerCase(), a.datatype, a.repeating));
        }
        writeTypeObject(def);
    }

    /** Adds an attribute to a type: values set through the API for an attribute the type lacks. */
    public synchronized AttrDef addAttr(String type, String attrName, int datatype, boolean repeating)
    {
        TypeDef def = getType(type);
        AttrDef a = new AttrDef(attrName.toLowerCase(), datatype, repeating);
        def.attrs.put(a.name, a);
        writeTypeObject(def);
        return a;
    }

    private void writeTypeObject(TypeDef def)
    {
        Obj typeObj = null;
        for (Obj o : m_objects.values())
        {
            if (o.type.equals("dm_type") && def.name.equals(o.values.get("name")))
            {
                typeObj = o;
            }
        }
        if (typeObj == null)
        {
            typeObj = newObject("dm_type", OWNER);
        }
        List<Object> names = new ArrayList<Object>();
        List<Object> kinds = new ArrayList<Object>();
        List<Object> reps = new ArrayList<Object>();
        for (AttrDef a : getAttrs(def.name))
        {
            names.add(a.name);
            kinds.add(Integer.valueOf(a.datatype));
            reps.add(Boolean.valueOf(a.repeating));
        }
        typeObj.values.put("name", def.name);
        typeObj.values.put("super_name", def.superName == null ? "" : def.superName);
        typeObj.values.put("attr_name", names);
        typeObj.values.put("attr_type", kinds);
        typeObj.values.put("attr_repeating", reps);
        typeObj.values.put("attr_count", Integer.valueOf(names.size()));
        typeObj.saved = true;
    }

    // ------------------------------------------------------------------ objects

    /** The empty value of an attribute kind. */
    public static Object emptyValue(int datatype)
    {
        switch (datatype)
        {
            case DqlStore.BOOLEAN:
                return Boolean.FALSE;
            case DqlStore.INTEGER:
                return Integer.valueOf(0);
            case DqlStore.DOUBLE:
                return Double.valueOf(0);
            case DqlStore.TIME:
                return null;
            case DqlStore.ID:
                return "0000000000000000";
            default:
                return "";
        }
    }

    private String tagOf(String type)
    {
        for (TypeDef t = getType(type); t != null; t = getType(t.superName))
        {
            for (String[] tag : TAGS)
            {
                if (tag[0].equals(t.name))
                {
                    return tag[1];
                }
            }
        }
        return "00";
    }

    private String newId(String type)
    {
        String id;
        do
        {
            id = String.format("%s%06x%08x", tagOf(type), m_docbaseId, m_next++);
        }
        while (m_objects.containsKey(id));
        return id;
    }

    /** A new object of a type, not saved yet, with the values a new object starts with. */
    public synchronized Obj newObject(String type, String user)
    {
        TypeDef def = getType(type);
        if (def == null)
        {
            throw new IllegalArgumentException("no type " + type);
        }
        return newObject(def.name, user, newId(def.name));
    }

    /** A new object with a given id (docbase scripts keep the ids they were written with). */
    public synchronized Obj newObject(String type, String user, String id)
    {
        TypeDef def = getType(type);
        if (def == null)
        {
            throw new IllegalArgumentException("no type " + type);
        }
        if (m_objects.containsKey(id))
        {
            throw new IllegalArgumentException("object " + id + " exists");
        }
        Obj o = new Obj(id, def.name);
        o.values.put("r_object_id", id);
        o.values.put("r_object_type", def.name);
        if (isSubtypeOf(def.name, "dm_sysobject"))
        {
            o.values.put("owner_name", user);
            o.values.put("r_creator_name", user);
            o.values.put("r_modifier", user);
            o.values.put("owner_permit", Integer.valueOf(7));
            o.values.put("world_permit", Integer.valueOf(3));
            o.values.put("group_permit", Integer.valueOf(5));
            o.values.put("a_content_type", "");
            o.values.put("r_policy_id", "0000000000000000");
        }
        m_objects.put(id, o);
        return o;
    }

    public synchronized Obj get(String id)
    {
        if (id == null)
        {
            return null;
        }
        Obj o = m_objects.get(id);
        return o != null || !m_renamed.containsKey(id) ? o : m_objects.get(m_renamed.get(id));
    }

    /**
     * Gives a new (unsaved) object the id a docbase script names (SET r_object_id = '...'); its first id
     * still finds it.
     */
    private void rename(Obj o, String newId)
    {
        if (newId.equals(o.id))
        {
            return;
        }
        if (o.saved)
        {
            throw new IllegalArgumentException("the id of " + o.id + " cannot be changed");
        }
        if (m_objects.containsKey(newId) || !newId.matches("[0-9a-f]{16}"))
        {
            throw new IllegalArgumentException("the id " + newId + " is taken or not an id");
        }
        Map<String, Obj> objects = new LinkedHashMap<String, Obj>(m_objects);
        m_objects.clear();
        for (Map.Entry<String, Obj> e : objects.entrySet())
        {
            m_objects.put(e.getKey().equals(o.id) ? newId : e.getKey(), e.getValue());
        }
        m_renamed.put(o.id, newId);
        o.id = newId;
        o.values.put("r_object_id", newId);
    }

    /** The object if saved, else null. */
    public synchronized Obj getSaved(String id)
    {
        Obj o = get(id);
        return o != null && o.saved ? o : null;
    }

    /** All objects (saved or not), in the order they were created. */
    public synchronized List<Obj> objects()
    {
        return new ArrayList<Obj>(m_objects.values());
    }

    public synchronized Collection<String> objectIds(String type, boolean allVersions)
    {
        List<String> ids = new ArrayList<String>();
        for (Obj o : m_objects.values())
        {
            if (o.saved && isSubtypeOf(o.type, type) && (allVersions || isCurrent(o)))
            {
                ids.add(o.id);
            }
        }
        return ids;
    }

    /** True for an object that is not a sysobject or whose version is CURRENT. */
    public synchronized boolean isCurrent(Obj o)
    {
        Object labels = o.values.get("r_version_label");
        if (!isSubtypeOf(o.type, "dm_sysobject") || !(labels instanceof List) || ((List<?>) labels).isEmpty())
        {
            return true;
        }
        return ((List<?>) labels).contains("CURRENT");
    }

    /** An attribute's value (a copy of a repeating one); the type's empty value when never set. */
    public synchronized Object getValue(String id, String attrName)
    {
        Obj o = get(id);
        if (o == null)
        {
            throw new IllegalArgumentException("no object " + id);
        }
        String name = attrName.toLowerCase();
        Object v = o.values.get(name);
        AttrDef a = getAttr(o.type, name);
        if (v == null && !o.values.containsKey(name))
        {
            if (a == null)
            {
                return "";
            }
            return a.repeating ? new ArrayList<Object>() : emptyValue(a.datatype);
        }
        if (v instanceof List)
        {
            return new ArrayList<Object>((List<?>) v);
        }
        return v;
    }

    /** The attribute of an object's type, added to the type (kind from the value) when missing. */
    synchronized AttrDef attrFor(Obj o, String name, Object value, boolean repeating)
    {
        AttrDef a = getAttr(o.type, name);
        if (a == null)
        {
            Object sample = value instanceof List ? (((List<?>) value).isEmpty() ? "" : ((List<?>) value).get(0)) : value;
            int kind = sample instanceof Boolean ? DqlStore.BOOLEAN : sample instanceof Integer ? DqlStore.INTEGER
                : sample instanceof Double ? DqlStore.DOUBLE : sample instanceof Date ? DqlStore.TIME : DqlStore.STRING;
            // When an attribute is missing, this stub adds it to the object's type. Its kind is
            // taken from the value, or from a list's first element, and falls back to string. A
            // real repository server instead rejects a value for an attribute that the type does
            // not define.
            a = addAttr(o.type, name, kind, repeating || value instanceof List);
        }
        return a;
    }

    public synchronized void setValue(String id, String attrName, Object value)
    {
        Obj o = get(id);
        String name = attrName.toLowerCase();
        // In this stub, setting r_object_id renames an object that is not saved yet, and its old
        // id keeps finding it through get. rename throws for a saved object, an id already taken,
        // or an id that is not 16 lowercase hex digits. On a real repository server r_object_id is
        // read-only and is always assigned by the server.
        if (name.equals("r_object_id"))
        {
            rename(o, Values.asString(value));
            return;
        }
        AttrDef a = attrFor(o, name, value, false);
        if (a.repeating && !(value instanceof List))
        {
            List<Object> list = new ArrayList<Object>();
            list.add(Values.convert(value, a.datatype));
            o.values.put(name, list);
        }
        else if (value instanceof List)
        {
            List<Object> list = new ArrayList<Object>();
            for (Object v : (List<?>) value)
            {
                list.add(Values.convert(v, a.datatype));
            }
            o.values.put(name, list);
        }
        else
        {
            o.values.put(name, Values.convert(value, a.datatype));
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void appendValue(String id, String attrName, Object value)
    {
        Obj o = get(id);
        String name = attrName.toLowerCase();
        AttrDef a = attrFor(o, name, value, true);
        Object v = o.values.get(name);
        List<Object> list = v instanceof List ? (List<Object>) v : new ArrayList<Object>();
        list.add(Values.convert(value, a.datatype));
        o.values.put(name, list);
    }

    @SuppressWarnings("unchecked")
    public synchronized void removeValue(String id, String attrName, int index)
    {
        Obj o = get(id);
        Object v = o.values.get(attrName.toLowerCase());
        if (v instanceof List && index >= 0 && index < ((List<Object>) v).size())
        {
            ((List<Object>) v).remove(index);
        }
    }

    /** Marks an object saved: dates, chronicle, first version labels, folder paths, vstamp. */
    public synchronized void save(String id)
    {
        Obj o = get(id);
        Date now = new Date();
        boolean sys = isSubtypeOf(o.type, "dm_sysobject");
        if (sys)
        {
            if (!o.saved || o.values.get("r_creation_date") == null)
            {
                o.values.put("r_creation_date", now);
            }
            o.values.put("r_modify_date", now);
            Object chronicle = o.values.get("i_chronicle_id");
            if (chronicle == null || "0000000000000000".equals(chronicle) || "".equals(chronicle))
            {
                o.values.put("i_chronicle_id", o.id);
            }
            List<Object> labels = Values.list(o.values.get("r_version_label"));
            if (labels.isEmpty() || (!o.saved && !String.valueOf(labels.get(0)).matches("[0-9.]+")))
            {
                // a new object's first version: implicit label 1.0 and CURRENT before symbolic labels marked on it
                labels.add(0, "1.0");
                if (!labels.contains("CURRENT"))
                {
                    labels.add(1, "CURRENT");
                }
                o.values.put("r_version_label", labels);
            }
            List<Object> folders = Values.list(o.values.get("i_folder_id"));
            o.values.put("i_has_folder", Boolean.valueOf(!folders.isEmpty()));
            o.values.put("i_reference_cnt", Integer.valueOf(folders.size()));
            o.values.put("i_cabinet_id", folders.isEmpty() ? "0000000000000000" : cabinetOf((String) folders.get(0)));
            uniqueLabels(o);
        }
        Object vstamp = o.values.get("i_vstamp");
        o.values.put("i_vstamp", Integer.valueOf(vstamp instanceof Integer ? ((Integer) vstamp).intValue() + 1 : 0));
        o.saved = true;
        if (isSubtypeOf(o.type, "dm_folder"))
        {
            refreshPaths(o);
        }
        if (o.type.equals("dm_group"))
        {
            o.values.put("i_all_users_names", new ArrayList<Object>(allUsers(o, new HashSet<String>())));
        }
    }

    /** The users of a group and of the groups in it. */
    private Set<Object> allUsers(Obj group, Set<String> seen)
    {
        Set<Object> users = new LinkedHashSet<Object>(Values.list(group.values.get("users_names")));
        for (Object name : Values.list(group.values.get("groups_names")))
        {
            for (Obj g : objects())
            {
                if (g.type.equals("dm_group") && name.equals(g.values.get("group_name")) && seen.add(g.id))
                {
                    users.addAll(allUsers(g, seen));
                }
            }
        }
        return users;
    }

    private String cabinetOf(String folderId)
    {
        Obj f = get(folderId);
        for (int guard = 0; f != null && guard < 1000; guard++)
        {
            List<Object> parents = Values.list(f.values.get("i_folder_id"));
            if (parents.isEmpty())
            {
                return f.id;
            }
            f = get((String) parents.get(0));
        }
        return folderId;
    }

    /** A symbolic label (not an implicit number, not CURRENT) is on one version of a tree only. */
    private void uniqueLabels(Obj o)
    {
        Object chronicle = o.values.get("i_chronicle_id");
        List<Object> labels = Values.list(o.values.get("r_version_label"));
        for (Obj other : m_objects.values())
        {
            if (other != o && chronicle.equals(other.values.get("i_chronicle_id")))
            {
                List<Object> otherLabels = Values.list(other.values.get("r_version_label"));
                boolean changed = false;
                for (Object label : labels)
                {
                    if (!isImplicitLabel((String) label) && otherLabels.remove(label))
                    {
                        changed = true;
                    }
                }
                if (changed)
                {
                    other.values.put("r_version_label", otherLabels);
                }
            }
        }
    }

    public static boolean isImplicitLabel(String label)
    {
        return label != null && label.matches("[0-9]+(\\.[0-9]+)+");
    }

    /** Recomputes the paths of a folder and of the folders below it. */
    private void refreshPaths(Obj folder)
    {
        List<Object> paths = new ArrayList<Object>();
        List<Object> ancestors = new ArrayList<Object>();
        String name = (String) folder.values.get("object_name");
        for (Object parentId : Values.list(folder.values.get("i_folder_id")))
        {
            Obj parent = get((String) parentId);
            if (parent != null)
            {
                for (Object p : Values.list(parent.values.get("r_folder_path")))
                {
                    paths.add(p + "/" + name);
                }
                ancestors.add(parent.id);
                for (Object a : Values.list(parent.values.get("r_ancestor_id")))
                {
                    if (!ancestors.contains(a))
                    {
                        ancestors.add(a);
                    }
                }
            }
        }
        if (Values.list(folder.values.get("i_folder_id")).isEmpty())
        {
            paths.add("/" + name);
        }
        folder.values.put("r_folder_path", paths);
        folder.values.put("r_ancestor_id", ancestors);
        for (Obj child : new ArrayList<Obj>(m_objects.values()))
        {
            if (child.saved && child != folder && isSubtypeOf(child.type, "dm_folder")
                && Values.list(child.values.get("i_folder_id")).contains(folder.id))
            {
                refreshPaths(child);
            }
        }
    }

    /** Removes an object, its content objects and the relations it is part of. */
    public synchronized void destroy(String id)
    {
        Obj o = get(id);
        if (o == null)
        {
            return;
        }
        if (isSubtypeOf(o.type, "dm_folder"))
        {
            for (Obj other : m_objects.values())
            {
                if (other.saved && Values.list(other.values.get("i_folder_id")).contains(id))
                {
                    throw new IllegalArgumentException("folder " + o.values.get("object_name") + " is not empty");
                }
            }
        }
        m_objects.remove(id);
        for (Obj other : new ArrayList<Obj>(m_objects.values()))
        {
            if (other.type.equals("dmr_content") && Values.list(other.values.get("parent_id")).contains(id))
            {
                List<Object> parents = Values.list(other.values.get("parent_id"));
                parents.remove(id);
                if (parents.isEmpty())
                {
                    m_objects.remove(other.id);
                    m_content.remove(other.id);
                }
                else
                {
                    other.values.put("parent_id", parents);
                }
            }
            else if (isSubtypeOf(other.type, "dm_relation")
                && (id.equals(other.values.get("parent_id")) || id.equals(other.values.get("child_id"))))
            {
                m_objects.remove(other.id);
            }
        }
        if (isSubtypeOf(o.type, "dm_sysobject") && Values.list(o.values.get("r_version_label")).contains("CURRENT"))
        {
            Obj latest = null;
            for (Obj other : m_objects.values())
            {
                if (other.saved && o.values.get("i_chronicle_id").equals(other.values.get("i_chronicle_id")))
                {
                    latest = other;
                }
            }
            if (latest != null)
            {
                List<Object> labels = Values.list(latest.values.get("r_version_label"));
                labels.add("CURRENT");
                latest.values.put("r_version_label", labels);
            }
        }
    }

    /** The versions of a chronicle, oldest first. */
    public synchronized List<Obj> versions(String chronicleId)
    {
        List<Obj> versions = new ArrayList<Obj>();
        for (Obj o : m_objects.values())
        {
            if (o.saved && chronicleId.equals(o.values.get("i_chronicle_id")))
            {
                versions.add(o);
            }
        }
        return versions;
    }

    /** Id of the folder or cabinet at a path, or null. */
    public synchronized String getFolderIdByPath(String path)
    {
        String p = normalizePath(path);
        for (Obj o : m_objects.values())
        {
            if (o.saved && isSubtypeOf(o.type, "dm_folder"))
            {
                for (Object fp : Values.list(o.values.get("r_folder_path")))
                {
                    if (p.equalsIgnoreCase((String) fp))
                    {
                        return o.id;
                    }
                }
            }
        }
        return null;
    }

    public static String normalizePath(String path)
    {
        String p = path.trim().replace('\\', '/');
        while (p.length() > 1 && p.endsWith("/"))
        {
            p = p.substring(0, p.length() - 1);
        }
        return p.startsWith("/") ? p : "/" + p;
    }

    // ------------------------------------------------------------------ content

    /** The dmr_content objects of a sysobject. */
    public synchronized List<Obj> contents(String parentId)
    {
        List<Obj> contents = new ArrayList<Obj>();
        for (Obj o : m_objects.values())
        {
            if (o.type.equals("dmr_content") && Values.list(o.values.get("parent_id")).contains(parentId))
            {
                contents.add(o);
            }
        }
        return contents;
    }

    /** The content object of a format (any when null) and page of a sysobject, or null. */
    public synchronized Obj findContent(String parentId, String format, int page)
    {
        for (Obj c : contents(parentId))
        {
            List<Object> pages = Values.list(c.values.get("page"));
            boolean pageMatches = pages.isEmpty() ? page == 0 : pages.contains(Integer.valueOf(page));
            if (pageMatches && (format == null || format.equals(c.values.get("full_format"))))
            {
                return c;
            }
        }
        return null;
    }

    public synchronized byte[] getContentBytes(String contentId)
    {
        byte[] bytes = m_content.get(contentId);
        return bytes == null ? new byte[0] : bytes;
    }

    /** Sets (replaces) the content of a format and page of a sysobject; rendition 0 is the primary content. */
    public synchronized Obj putContent(String parentId, String format, int page, byte[] bytes, int rendition, String user)
    {
        Obj c = findContent(parentId, format, page);
        if (c == null)
        {
            c = newObject("dmr_content", user);
            List<Object> parents = new ArrayList<Object>();
            parents.add(parentId);
            c.values.put("parent_id", parents);
            List<Object> pages = new ArrayList<Object>();
            pages.add(Integer.valueOf(page));
            c.values.put("page", pages);
            List<Object> modifiers = new ArrayList<Object>();
            modifiers.add("");
            c.values.put("page_modifier", modifiers);
            c.values.put("full_format", format);
            c.values.put("i_full_format", format);
            c.values.put("rendition", Integer.valueOf(rendition));
        }
        c.values.put("content_size", Integer.valueOf(bytes.length));
        c.values.put("full_content_size", Double.valueOf(bytes.length));
        c.values.put("set_time", new Date());
        m_content.put(c.id, bytes);
        save(c.id);
        return c;
    }

    public synchronized void removeContent(String contentId)
    {
        m_objects.remove(contentId);
        m_content.remove(contentId);
    }

    /** Copies the content objects of one sysobject to another. */
    public synchronized void copyContents(String fromId, String toId, String user)
    {
        for (Obj c : contents(fromId))
        {
            List<Object> pages = Values.list(c.values.get("page"));
            int page = pages.isEmpty() ? 0 : ((Integer) pages.get(0)).intValue();
            Object rendition = c.values.get("rendition");
            putContent(toId, (String) c.values.get("full_format"), page, getContentBytes(c.id),
                rendition instanceof Integer ? ((Integer) rendition).intValue() : 0, user);
        }
    }

    // ------------------------------------------------------------------ transactions

    /** A copy of the objects and content (for a transaction). */
    public synchronized Object snapshot()
    {
        Map<String, Obj> objects = new LinkedHashMap<String, Obj>();
        for (Obj o : m_objects.values())
        {
            Obj copy = new Obj(o.id, o.type);
            for (Map.Entry<String, Object> e : o.values.entrySet())
            {
                Object v = e.getValue();
                copy.values.put(e.getKey(), v instanceof List ? new ArrayList<Object>((List<?>) v) : v);
            }
            copy.saved = o.saved;
            objects.put(o.id, copy);
        }
        return new Object[] {objects, new HashMap<String, byte[]>(m_content)};
    }

    /** Puts back the objects and content of a snapshot (types created since stay). */
    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot)
    {
        Object[] parts = (Object[]) snapshot;
        m_objects.clear();
        m_objects.putAll((Map<String, Obj>) parts[0]);
        m_content.clear();
        m_content.putAll((Map<String, byte[]>) parts[1]);
    }
}
