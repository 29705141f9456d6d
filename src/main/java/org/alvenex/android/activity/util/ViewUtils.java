package org.alvenex.android.activity.util;

import android.view.View;

/**
 * View helpers of the slide-to-cancel recording panel.
 */
public class ViewUtils {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /** The view's x position in its parent, translation included. */
    public static float getOffset(View view) {
        return view.getX();
    }
}
