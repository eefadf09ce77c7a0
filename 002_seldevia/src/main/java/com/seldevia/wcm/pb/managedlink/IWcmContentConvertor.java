package com.seldevia.wcm.pb.managedlink;

import com.seldevia.fc.common.DfException;

// This is an interface used to convert wcm content. 
public interface IWcmContentConvertor {
    /**
     * Takes a whole content string and returns its converted form.
     */
    public String convert(String content) throws DfException;
}
