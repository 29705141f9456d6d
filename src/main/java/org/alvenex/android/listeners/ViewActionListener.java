/*
 * Callback that reports an action, named by a string, taken on a given view.
 */
package org.alvenex.android.listeners;

import android.view.View;

public interface ViewActionListener {
    public void onViewAction(View view, String action);
}
