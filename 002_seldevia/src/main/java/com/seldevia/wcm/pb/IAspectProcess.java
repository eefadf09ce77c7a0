/*
 * Declares one operation rendering an object to a destination path, version, locale.
 */
package com.seldevia.wcm.pb;

import com.seldevia.fc.common.DfException;

public interface IAspectProcess {

    public void createRendition(String destFilePath, String publishVersion, String locale, String urlPrefix) throws DfException;
}
