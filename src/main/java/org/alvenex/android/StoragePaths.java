/*
 * Builds the app's storage directory paths once, when the class loads, from the external storage
 * root; each path ends with "/". Implementing BaseColumns only adds its _ID and _COUNT constants.
 */
package org.alvenex.android;

import android.os.Environment;
import android.provider.BaseColumns;

/**
 * Centralized storage directory paths for the application.
 * Defines all external storage paths for avatars, images, smiles, colors, and logs.
 */
public final class StoragePaths implements BaseColumns
{
    public static String defaultTag = "g";

    public static final String avatarDir = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/Chat All Plus/Avatars/";

    public static final String imageDir = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/Chat All Plus/Images/";

    /**
     * AvatarLoader stores downloaded vCard images here, naming each file by the JID with "/"
     * replaced by "%".
     */
    public static final String imageCacheDir = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/Chat All Plus/Images/Cache/";

    /**
     * The smiles, colors and log paths sit under the app's folder inside Android/data, while the
     * other three sit under a separate top-level folder.
     */
    public static final String smilesDir = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/org.alvenex/smiles/";

    public static final String colorsDir = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/org.alvenex/colors/";

    public static final String logDir = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/org.alvenex/log/";
}
