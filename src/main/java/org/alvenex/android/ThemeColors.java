/*
 * Holds the app's colors as packed ARGB ints, plus a few theme strings and a light-theme flag. The
 * fields are public static and not final, so any code can replace a color at runtime and later
 * readers see the new value.
 */
package org.alvenex.android;

import android.graphics.Color;

/**
 * Centralized color constants for the app.
 */
public class ThemeColors {


    /**
     * Hex literals use 0xAARRGGBB order: the top byte is alpha, so a value starting with 0xFF is
     * fully opaque.
     */
    public static int colorWhite = 0xFFFFFFFF;
    public static int colorGrayText = 0xFF999999;
    /**
     * Alpha 0x77 is 119 of 255, roughly 47 percent opacity over whatever lies beneath.
     */
    public static int colorOverlay = 0x77404040;
    public static int colorBackground = 0xFFFFFFFF;
    public static int colorDivider = 0xFF666666;

    public static String resourcePrefix = "r";

    /**
     * Color.WHITE has the same value as colorWhite.
     */
    public static int colorTextOnDark = Color.WHITE;

    /**
     * The bubble colors use alpha 0xEE, 238 of 255, so they are slightly translucent.
     */
    public static int colorBubbleIn = 0xEE999999;
    public static int colorBubbleOut = 0xEECCCCCC;
    public static int colorBubbleSelf = 0xEEEFEFEF;
    public static boolean isLightTheme = true;

    public static String themeName = "Light";

    /**
     * All five status colors start as the same opaque black.
     */
    public static int colorStatusOnline = 0xFF000000;
    public static int colorStatusAway = 0xFF000000;
    public static int colorStatusDnd = 0xFF000000;
    public static int colorStatusXa = 0xFF000000;
    public static int colorStatusOffline = 0xFF000000;

    public static int colorAccentRed = 0xFFF16322;
    public static int colorSecondaryText = 0xFF666666;
    public static int colorWarning = 0xFFCC0000;
    public static int colorHint = 0xFFAAAA66;
    public static int colorToolbar = 0xFF2323AA;
    public static int colorToolbarDark = 0xFF2323AA;
    public static int colorSelection = 0xFFAA2323;
    public static int colorPanel = 0xFF239923;
    public static int colorListItem = 0xFF777777;
    public static int colorShadow = 0xFF000000;
    public static int colorBorder = 0xFF000000;
    public static int colorHighlight = 0xFFDD0000;
    /**
     * parseColor with a six-digit "#RRGGBB" string returns a fully opaque color, the same as an
     * 0xFF-prefixed literal; a malformed string would throw IllegalArgumentException during class
     * initialization.
     */
    public static int colorAccentOrange = Color.parseColor("#df9202");
    public static int colorGrayLabel = Color.parseColor("#626262");
    public static int colorGreenDark = Color.parseColor("#2E7D32");
    public static int colorGreenDeep = Color.parseColor("#105917");
    public static int colorGreenLight = Color.parseColor("#43A047");
    public static int colorGreenMid = Color.parseColor("#388E3C");
    public static int colorBlueLight = Color.parseColor("#01579B");
    public static int colorBlueDeep = Color.parseColor("#014275");
    public static int colorBlueMid = Color.parseColor("#0D47A1");
    public static int colorBluePurple = Color.parseColor("#003090");
    public static int colorRed = Color.parseColor("#C40000");
    public static int colorRedDark = Color.parseColor("#A90000");
    public static int colorNearBlack = Color.parseColor("#212121");
    public static int colorBlack = Color.parseColor("#000000");

}
