package com;

import android.os.Environment;

/**
 * Folder of recorded and downloaded voice messages; ends in '/'.
 */
public final class AudioPaths
{
    public static String audioDir = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/org.alvenex/audio/";
}
