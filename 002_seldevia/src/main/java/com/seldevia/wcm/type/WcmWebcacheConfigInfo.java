/*
 * Holds one webcache configuration's id, state list, effective label, name, title, channel id and
 * name, and locale, exposed through getters only, while the nested List accepts only these
 * objects. Two instances are equal when their ids give the same string.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmTypeSafeArrayList;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This is helper class that carries webcache configuration data
 *
 */
public class WcmWebcacheConfigInfo
{
    /**
     * getInfo casts an element back to this type, and the two validate methods reject any element
     * or collection of another type.
     */
    public static class List extends WcmTypeSafeArrayList {

        public WcmWebcacheConfigInfo getInfo(int inx){
            return (WcmWebcacheConfigInfo)get(inx);
        }

        public void validateTypeSafeElement(Object elem){
            if(!(elem instanceof WcmWebcacheConfigInfo)){
                throw new IllegalArgumentException("Try to add non WcmWebcacheConfigInfo into WcmWebcacheConfigInfo.List");
            }
        }

        public void validateTypeSafeCollection(Collection c){
            // Here List is this nested class, so a plain java.util.List holding valid entries is
            // still rejected.
            if(!(c instanceof List)){
                throw new IllegalArgumentException("Try to add non WcmWebcacheConfigInfo.List into WcmWebcacheConfigInfo.List");
            }
        }

    }

    public WcmWebcacheConfigInfo(IDfId id,
                                 java.util.List stateList,
                                 String effectiveLabel,
                                 String strName,
                                 String strTitle,
                                 IDfId channelId,
                                 String channelName,
                                 String locale)
    {
        m_id     = id;
        // A null stateList keeps the default empty ArrayList, while a non-null one is stored as
        // passed, not copied.
        if (stateList != null)
            m_strStates = stateList;
        m_streffectiveLabel      = effectiveLabel;
        m_strName                = strName;
        m_strTitle               = strTitle;
        m_channel_id             = channelId;
        m_channelName            = channelName;
        m_locale                 = locale;
    }

    /**
     * Only the two ids are set here; states stay an empty list and every other field stays null.
     */
    public WcmWebcacheConfigInfo(IDfId id,
                                 IDfId channelId)
    {
        m_id     = id;
        m_channel_id = channelId;
    }

    public IDfId getId()
    {
        return m_id;
    }

    public IDfId getChannelId()
    {
        return m_channel_id;
    }

    public String getChannelName()
    {
        return m_channelName;
    }

    public java.util.List   getStates()
    {
        return m_strStates;
    }

    public String   getEffectiveLabel()
    {
        return m_streffectiveLabel;
    }

    public String getName()
    {
        return m_strName;
    }

    public String getTitle()
    {
        return m_strTitle;
    }

    public String getLocale()
    {
        return m_locale;
    }

    /**
     * Compares id strings only, so both ids must be non-null, and entries with the same id but
     * another channel or label count as equal.
     */
    public boolean equals(Object obj)
    {
        if ( obj instanceof  WcmWebcacheConfigInfo             )
            {
                if (((WcmWebcacheConfigInfo)obj).getId().getId().equals(m_id.getId()))
                    return true;
                return false;
            }
        return false;
    }

    // "private" members
    private IDfId  m_id           = null;
    /**
     * Starts empty, and neither constructor stores null here, so getStates never returns null.
     */
    private java.util.List    m_strStates           = new ArrayList();
    private String m_streffectiveLabel    = null;
    private String m_strName              = null;
    private String m_strTitle             = null;
    private IDfId  m_channel_id           = null;
    private String m_channelName          = null;
    private String m_locale               = null;
}
