package com.melberen.culturalllibrary;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sID = null;

    /**
     * A random id made at the first call after the install and kept in a file, so it stays the
     * same until the app's data is cleared.
     */
    public static synchronized String id(Context context) {
        if (sID == null) {
            if (!new File(context.getFilesDir(), INSTALLATION).exists())
                FileUtil.writeFile(context, INSTALLATION, UUID.randomUUID().toString());
            sID = FileUtil.readSaalplanIntern(context, INSTALLATION).trim();
        }
        return sID;
    }
}
