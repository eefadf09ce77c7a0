package com.seldevia.wcm;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.internal.util.SoftwareVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Static helpers for workflow feature detection, conversions between IDfList and java.util
 * collections, and choosing task types and names.
 */
public class WcmWorkflowUtil {
	/**
	 * Distinct bit values, so both flags can be set in one flag word.
	 */
	public static int PACKAGE_VISIBLE_FLAG 	= 1;
	public static int PACKAGE_OPTIONAL_FLAG = 2;

	/**
	 * Return true if the server version supports task matching skill.
	 */
	static public boolean isServerSupportMatchingSkill(
			IDfSession dfSession) throws DfException {
		final SoftwareVersion ver = getServerVersion(dfSession);
		return (ver.compareTo(new SoftwareVersion("5.3.0.125")) >= 0);
	}

    /**
     * Return true if Task matching skill supported.
     *
     * @param smgr       smgr
     * @param strDocbase strDocbase
     * @return true if Task matching skill supported.
     * @throws com.seldevia.fc.common.DfException DfException
     */
    static public boolean isServerSupportMatchingSkill(
            IDfSessionManager smgr, String strDocbase) throws DfException {
        IDfSession dfSession = null;
        // The session is released in finally even when the check throws. The null test skips the
        // release when getSession itself failed.
        try {
            dfSession = smgr.getSession(strDocbase);
            return isServerSupportMatchingSkill(dfSession);
        } finally {
            if (smgr != null && dfSession != null) {
                smgr.release(dfSession);
            }
        }
    }

    private static SoftwareVersion getServerVersion(IDfSession session
            ) throws DfException {
        return new SoftwareVersion(session.getServerVersion());
    }

	/**
	 * Return true if BPM supported, i.e. activities have a task_subject attribute.
	 *
	 * @param session The session.
	 * @return true if BPM supported.
	 * @throws DfException on errors.
	 */
	static public boolean isBPMSupported(IDfSession session) throws DfException {
		return isActivityTaskSubjectSupported(session);
	}

	/**
	 * Return true if task_subject supported.
	 * @param session the session.
	 * @return true if task_subject supported.
	 * @throws DfException
	 */
	public static boolean isActivityTaskSubjectSupported(
			IDfSession session) throws DfException {
		// Support is detected from the type schema, not the server version: the check passes only
		// if dm_activity has the attribute.
		IDfType activityType = session.getType("dm_activity");
		return (activityType.findTypeAttrIndex("task_subject") >= 0);
	}

	/**
	 * Work queues are reported by the same r_package_flag check as attachments.
	 */
	static public boolean isWorkQueueSupported(
			IDfSessionManager smgr, String strDocbase) throws DfException {
		return isWfAttachmentSupported(smgr, strDocbase);
	}

	static public boolean isWfAttachmentSupported(
			IDfSessionManager smgr, String strDocbase) throws DfException {
		IDfSession dfSession = null;
		try {
			dfSession = smgr.getSession(strDocbase);
			return isWfAttachmentSupported(dfSession);
		} finally {
			if (smgr != null && dfSession != null) {
				smgr.release(dfSession);
			}
		}
	}

	public static boolean isWfAttachmentSupported(
			IDfSession session) throws DfException {
		return isPackageFlagSupported(session);
	}

	/**
	 * Return true if r_package_flag is supported.
	 * @param session the session.
	 * @return true if r_package_flag is supported.
	 * @throws DfException
	 */
	public static boolean isPackageFlagSupported(
			IDfSession session) throws DfException {
		IDfType activityType = session.getType("dm_activity");
		return (activityType.findTypeAttrIndex("r_package_flag") >= 0);
	}

	/**
	 * Checks an already fetched activity object, so no type lookup is needed.
	 */
	public static boolean isPackageFlagSupported(
			IDfTypedObject act) throws DfException {
		return act.hasAttr("r_package_flag");
	}

	public static boolean isFormSupported(
			IDfSession session) {
		// Never throws: a null session or any DfException from the type lookup yields false.
		boolean rv = false;
		try {
			if( session != null ) {
				IDfType formType = session.getType("dm_xfm_form");
				rv = (formType != null );
			}
		} catch ( DfException de ) {
			rv = false;
		}
		return rv;
	}

	/**
	 * Shared instance. nextElement returns null instead of throwing, so callers must test
	 * hasMoreElements first.
	 */
	public static final Enumeration EMPTY_ENUMERATION =
		new Enumeration() {
			public boolean hasMoreElements() {
				return false;
			}
			public Object nextElement() {
				return null;
			}
		};

	/**
	 * Splits on commas and trims each token. A null input gives an empty list, never null.
	 * StringTokenizer skips empty tokens, so "a,,b" gives [a, b], but "a, ,b" gives [a, "", b].
	 */
	public static java.util.List tokenizeCommaSeparatedString(String toTokenize) {
		ArrayList list;
		if (toTokenize != null) {
			StringTokenizer stok = new StringTokenizer(toTokenize, ",");
			list = new ArrayList(stok.countTokens());
			while (stok.hasMoreTokens()) {
				list.add(stok.nextToken().trim());
			}
		} else {
			list =  new ArrayList(0);
		}
		return list;
	}

	/**
	 * Returns true if the passed-in task name is one of the possible choose_for
	 * values for the process.
	 *
	 * @param process the process to be checked
	 * @param taskName the task name to check
	 * @return true if dynamic performer, false otherwise
	 * @throws DfException on errors
	 */
	public static boolean hasDynamicPerformer(IDfTypedObject process, String taskName) throws DfException {
		if (process == null || taskName == null) {
			return false;
		} else {
			// findString returns -1 when taskName is not among the act_choose_for values. Any
			// other index means it is present.
			int index = process.findString("act_choose_for", taskName);

			if (index == -1) {
				return false;
			} else {
				return true;
			}
		}
	}

	public static boolean assignsDynamicPerformer(IDfTypedObject process,
										   String taskName) throws DfException {
		if (process == null || taskName == null) {
			return false;
		} else {
			// Same rule as hasDynamicPerformer, but checks act_choose_by.
			int index = process.findString("act_choose_by", taskName);

			if (index == -1) {
				return false;
			} else {
				return true;
			}
		}
	}

    /**
     * Build value list.
     *
     * @param values Enumeration values
     * @param strBuf StringBuffer
     * @return strBuf with the quoted, comma separated values appended.
     */
    public static StringBuffer buildValueList(
            Enumeration values, StringBuffer strBuf) {
        // A null argument returns a new empty buffer, not strBuf, so callers must use the return
        // value.
        if (values == null || strBuf == null) {
            return new StringBuffer();
        }
        // The first value is written without a separator so none leads. For elements a and b,
        // 'a','b' is appended.
        if (values.hasMoreElements()) {
            strBuf.append('\'').append(values.nextElement().toString()).append('\'');
        }

        while (values.hasMoreElements()) {
            strBuf.append(',').append('\'').append(values.nextElement().toString()).append('\'');
        }
        return strBuf;
    }

    /**
     * Walks an IDfList by index. A null list behaves as empty. The count is re-read on every
     * check, so elements appended during iteration are still returned.
     */
    static class EnumerationOfDfList implements Enumeration {
        int         m_idxNext  = 0;
        IDfList     m_idfList  = null;

        public EnumerationOfDfList(IDfList idfList) {
            m_idfList = idfList;
        }

        public boolean hasMoreElements() {
            boolean fMore = false;
            if( m_idfList != null) {
                fMore = (m_idxNext < m_idfList.getCount());
            }
            return fMore;
        }

        public Object nextElement() {
            Object obj = null;
            if( m_idfList != null) {
                try {
                    obj = m_idfList.get(m_idxNext);
                    // The index advances only after a successful get. A DfException surfaces
                    // unchecked, carrying only its text.
                    m_idxNext += 1 ;
                }catch ( DfException de ) {
                    throw new RuntimeException(de.toString());
                }
            }
            return obj;
        }
    }

    /**
     * dfEnumeration
     *
     * @param enumeration enumeration
     * @return wrapper for enumeration
     */
    public static IDfEnumeration dfEnumeration(final Enumeration enumeration) {
        // Delegates to the given enumeration. A null argument fails only on the first call, with
        // NullPointerException.
        return new IDfEnumeration() {
            Enumeration e = enumeration;

            public boolean hasMoreElements() {
                return e.hasMoreElements();
            }

            public Object nextElement() {
                return e.nextElement();
            }
        };
    }

    /**
     * enumeration
     *
     * @param dflist dflist
     * @return Enumeration of dflist
     */
    public static Enumeration enumeration(IDfList dflist) {
        return new EnumerationOfDfList(dflist);
    }

    /**
     * dfList
     *
     * @param coll Collection
     * @return dfList
     * @throws DfException
     */
    public static IDfList dfList(Collection coll) throws DfException {
        // Uses list type 1024. Call the two-argument overload for any other type.
        return dfList(coll, 1024);
    }

    /**
     * dfList
     *
     * @param coll Collection
     * @param type list type
     * @return dfList
     * @throws DfException
     * @see com.seldevia.fc.common.IDfList
     */
    public static IDfList dfList(Collection coll, int type) throws DfException {
        // The list is presized to the collection's size. A null collection throws
        // NullPointerException.
        IDfList list = new DfList(type, coll.size());
        for (Iterator iter = coll.iterator(); iter.hasNext();) {
            list.append(iter.next());
        }
        return list;
    }

    /**
     * List
     *
     * @param dest java.util.List
     * @param list IDfList
     * @return dest with the elements of list appended
     * @throws DfException
     */
    public static java.util.List list(java.util.List dest, IDfList list)
    		throws DfException {
    	// The cast cannot fail, because collection returns dest itself.
    	return (java.util.List) collection(dest, list);
    }

    /**
     * collection
     *
     * @param dest  dest
     * @param list  list
     * @return dest
     * @throws DfException
     */
    public static Collection collection(Collection dest, IDfList list) throws DfException {
        // Appends to dest without clearing it. The count is read once before the loop.
        int size = list.getCount();
        for (int i = 0; i < size; i++) {
            dest.add(list.get(i));
        }
        return dest;
    }

    /**
     * IDfTypedObject
     *
     * @param tobj1 IDfTypedObject
     * @param tobj2 IDfTypedObject
     * @return True if both IDfTypedObject are identical.
     * @throws DfException
     */
    public static boolean dfTypedObjectEquals(IDfTypedObject tobj1, IDfTypedObject tobj2)
    						throws DfException {
    	// The same reference, including both null, counts as equal. A single null argument throws
    	// NullPointerException.
    	if (tobj1 == tobj2) {
    		return true;
    	}
        int attrCount1 = tobj1.getAttrCount();
        int attrCount2 = tobj2.getAttrCount();
        if (attrCount1 != attrCount2) {
            return false;
        }
        // The capacity lets all names fit under the 0.75 load factor without rehashing. For 30
        // attributes, 31 / 0.75 = 41.3, cast to 41.
        Map lookup1 = new HashMap((int) ((attrCount1 + 1) / 0.75f));
        for (int i = 0; i < attrCount1; i++) {
            lookup1.put(tobj1.getAttr(i).getName(), new Integer(i));
        }
        // Attributes are matched by name, not position, so attribute order does not affect
        // equality.
        for (int i = 0; i < attrCount1; i++) {
            IDfAttr attr2 = tobj2.getAttr(i);
            String attrName = attr2.getName();
            Integer Index1 = (Integer) lookup1.get(attrName);
            if (Index1 == null) {
                return false;
            }
            int index1 = Index1.intValue();
            IDfAttr attr1 = tobj1.getAttr(index1);
            boolean bRepeating;
            int dataType, size;
            // The repeating flag, data type and value count must all agree before any values are
            // compared.
            if ((bRepeating = attr1.isRepeating()) != attr2.isRepeating() ||
                    (dataType = attr1.getDataType()) != attr2.getDataType() ||
                    (size = tobj1.getValueCount(attrName)) != tobj2.getValueCount(attrName)
                      ) {
                return false;
            }
            // Values are compared as strings, position by position, so repeating values in a
            // different order are unequal.
            for (int j = 0; j < size; j++) {
                String val1 = tobj1.getRepeatingString(attrName, j);
                String val2 = tobj2.getRepeatingString(attrName, j);
                if ((val1 == null && val2 != null) ||
                    (val1 != null && val2 == null) ||
                    (val1 != null && val2 != null && !val1.equals(val2))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * closeCollection
     *
     * @param coll IDfCollection
     */
    public static void closeCollection(IDfCollection coll) {
        // Close failures are swallowed, so this can run in a finally block without hiding an
        // earlier exception.
        try {
            if (coll != null) {
                coll.close();
            }
        } catch (DfException e) {
        }
    }

    /**
     * getQueryDocumentInfoQuery
     *
     * @param docIdStr docIdStr
     * @param attrs attrs
     * @return the query
     */
    static String getQueryDocumentInfoQuery(String docIdStr, String attrs) {
        // docIdStr goes inside IN (...) unchanged, so it must already be a comma separated list of
        // quoted ids, such as buildValueList produces. (ALL) includes non-current versions.
        StringBuffer queryBuf = new StringBuffer(128);
        queryBuf.append("SELECT ")
            .append(attrs)
            .append(" FROM dm_sysobject (ALL) WHERE r_object_id IN (")
            .append(docIdStr)
            .append(")");
        return queryBuf.toString();
    }

    /**
     * getTaskType
     *
     * @param session The IDfSession.
     * @param routerId The router id.
     * @param taskState The task state.
     * @param contentType The content type.
	 * @param itemType     the item type on Quicklaunch.
     * @return The task type. The value can be one of:
     * 		1, 2, 4, 8
     */
    public static int getTaskType(IDfSession session, String routerId, String taskState, String contentType, String itemType) {
        int taskType = 65535;

        // The branch order decides the result. A router id starting with '4' gives 4, whatever the
        // content type. '1' with a non-empty taskState gives 8, and taskState must be non-null
        // there. Then a content type, or a valid item type other than dm_sysobject, gives 2.
        // Otherwise the result is 1.
        char firstChar = (routerId == null || routerId.length() == 0) ? '\0' : routerId.charAt(0);
        if (firstChar == '4') {
            taskType = 4;
        } else if (firstChar == '1' && taskState.length() != 0) {
            taskType = 8;
        } else if (contentType != null && contentType.length() != 0) {
            taskType = 2;
		} else if (itemType != null && ! itemType.equals("dm_sysobject") && isValidObjectType(session, itemType)) {
			taskType = 2;
        } else {
            taskType = 1;
        }

        return taskType;
    }

	/**
     * getTaskType
     *
     * @param session      The IDfSession.
     * @param contentType  The content type.
	 * @param itemType     the item type on Quicklaunch.
	 * @param dependencyType the task flag or remaining performer count.
     * @return The task type. The value can be one of:
     * 		1, 2, 4, 8
     */
    public static int getTaskType(IDfSession session, String contentType, String itemType, String dependencyType) {
        int taskType = 65535;

        // Only "" and a single space count as blank. A null or "  " dependencyType therefore gives
        // 4.
        if (!"".equals(dependencyType) && !" ".equals(dependencyType)) {
            // "none", "any" and "all", in any case, give 8. Any other non-blank value, such as a
            // remaining performer count of "3", gives 4.
            if ("none".equalsIgnoreCase(dependencyType) || "any".equalsIgnoreCase(dependencyType)
            		|| "all".equalsIgnoreCase(dependencyType)) {
                taskType = 8;
            } else {
                taskType = 4;
            }
        } else if (contentType != null && contentType.length() != 0) {
            taskType = 2;
		} else if (itemType != null && ! itemType.equals("dm_sysobject") && isValidObjectType(session, itemType)) {
			taskType = 2;
        } else {
            taskType = 1;
        }

        return taskType;
    }

	/**
	 * getTaskName
	 *
	 * @param routerId    The router id of a task.
	 * @param taskSubject The actual task subject.
	 * @param taskName    The task name.
	 * @param itemName    The item name on Quicklaunch.
	 * @param event       the event on Quicklaunch.
	 * @return The task name:
	 *         	if it's router task, prefer the task subject, then task name.
	 *         	if it's quicklaunch, the event.
	 */
	public static String getTaskName(String routerId, String taskSubject, String taskName, String itemName, String event) {
		String rv = null;

		// A null or empty router id returns event, which may itself be null.
		if (routerId == null || routerId.length() == 0) { // quicklaunch
			rv = event;
		} else if (routerId.charAt(0) == '4') {
			rv = taskSubject;
			if (rv == null || rv.length() == 0) {
				rv = taskName;
			}
		} else {
			rv = itemName;
		}

		return rv;
	}

    /**
     * getTaskName
     *
     * @param taskType The task type.
     * @param routerId The router id of a task.
     * @param taskSubject The actual task subject.
     * @param taskName The task name.
	 * @param itemName the item name on Quicklaunch.
	 * @param event    the event on Quicklaunch.
     * @return The task name:
     * 			if it's router task, prefer the task subject, then task name.
     *         	if it's quicklaunch, prefer the event, then item name.
     */
    public static String getTaskName(int taskType, String routerId, String taskSubject, String taskName, String itemName, String event) {
        String rv = "";

        // Types 1 and 2 are decided before the router id is looked at. They return "" rather than
        // null when neither event nor itemName is set.
        if (taskType == 2 ||
                taskType == 1) {
			if (event != null && event.length() > 0) { // quicklaunch
				rv = event;
			} else if (itemName != null && itemName.length() > 0) {
				rv = itemName;
			}
        } else if (routerId == null || routerId.length() == 0) { // quicklaunch
            rv = "";
        } else if (routerId.charAt(0) == '4') {
            // Falls back to taskName when the subject is null or empty. The result can still be
            // null if taskName is null.
            rv = taskSubject;
            if (rv == null || rv.length() == 0) {
                rv = taskName;
            }
        } else {
            rv = itemName;
        }

        return rv;
    }

    /**
     * Checks whether this type is a valid object type or not.
     * @param session			the session.
     * @param type      		the type to check.
     * @return true if it is a valid object type. false otherwise.
     */
    public static boolean isValidObjectType(IDfSession session, String type) {
    	if (session == null || type == null || type.length() == 0) {
    		return false;
    	}

        // Names prefixed dm_, dmc_ or dmi_ are accepted without a repository lookup, so any such
        // name returns true.
        if (!(type.startsWith("dm_") || type.startsWith("dmc_") || type.startsWith("dmi_"))) {
            IDfType typeObj = null;
            try {
                typeObj = session.getType(type);
            } catch (DfException e) {
                // The type is not a valid type if e is thrown.
            }
            return (typeObj != null);
        } else {
            return true;
        }
    }
}
