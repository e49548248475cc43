package com.galdador.ccd.util.igware;

import android.os.Environment;

public class Constants {
    /**
     * Root folder of the cloud data on the primary storage (CameraRoll/, cache/, the datasets). It
     * ends with '/', so a name is appended directly.
     */
    public static final String DEFAULT_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AcerCloud/";
}
