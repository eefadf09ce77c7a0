/*
 * Implements ILocationConvertor as a pass-through: convert delegates to a wrapped convertor when
 * one is set, and otherwise returns the location unchanged and ignores the suffix.
 */
package com.seldevia.wcm.pb.managedlink;

import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.pb.aspect.interfaces.ILocationConvertor;

public class DefaultLocationConvertor implements ILocationConvertor {

    ILocationConvertor m_wrappedConvertor = null;   // wrapped convertor that conversions are delegated to, if set
    
    public String convert(String strLocation, String strSuffix) throws DfException {

        if(m_wrappedConvertor != null)
        {
            return m_wrappedConvertor.convert(strLocation, strSuffix);
        }
        else
        {
            return strLocation;
        }

    }
    
    /**
     * With no wrapped convertor, convert simply returns its input location.
     */
    public DefaultLocationConvertor() {
        super();
    }
    public DefaultLocationConvertor(ILocationConvertor wrappedConvertor) 
    {
        m_wrappedConvertor = wrappedConvertor;
    }
    
}
