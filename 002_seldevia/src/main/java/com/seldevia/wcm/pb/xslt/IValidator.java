/*
 * Callback deciding whether an attribute name may be used in a template.
 */
package com.seldevia.wcm.pb.xslt;

public interface IValidator {
    public boolean validate(String strAttr);
}
