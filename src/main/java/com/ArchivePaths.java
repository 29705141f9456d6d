package com;

import android.os.Environment;

/**
 * Folder of exported chats; ends in '/'.
 */
public final class ArchivePaths
{
    public static String baseDir = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/org.alvenex/archive/";
}
