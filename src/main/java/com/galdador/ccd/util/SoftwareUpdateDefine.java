package com.galdador.ccd.util;

import com.galdador.ccd.util.igware.Constants;

public class SoftwareUpdateDefine {
    /**
     * Folder of the downloaded update packages, named <guid>_<version without dots>.apk. It ends
     * with '/', so a file name is appended directly.
     */
    public static final String ACERCLOUD_UPDATE_PATH = Constants.DEFAULT_FOLDER_PATH + "update/";
}
