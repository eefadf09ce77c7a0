/*
 * Checks whether a name is an attribute of a repository type or of any of its supertypes, with
 * r_object_id always accepted; lookup errors are logged and count as invalid.
 */
package com.seldevia.wcm.pb.xslt;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.Trace;

public class AttributeValidator implements IValidator {
    public AttributeValidator(String strType, IDfSession session) throws DfException {
        m_type = session.getType(strType);
    }
    
    public boolean validate(String strAttr) {
        try {
            return "r_object_id".equals(strAttr) ||  isValidAttr(m_type, strAttr);
        } catch (DfException dfe) {
            Trace.error("Type attribute '" + strAttr + "' validation error.", dfe);
            return false;
        }
    }

    /**
     * Recurses up the type hierarchy, stopping at the first type that declares the attribute or at
     * the root, whose supertype is null.
     */
    protected static boolean isValidAttr(IDfType type, String strAttr) throws DfException {        
        if (type.findTypeAttrIndex(strAttr) != -1)
            return true;
        IDfType superType = type.getSuperType(); 
        if (superType == null)
            return false;
        return isValidAttr(superType, strAttr);
    }

    protected IDfType m_type; 
}
