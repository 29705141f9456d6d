package org.alvenex.android.mass;

/**
 * One status choice of the status spinner: a title and an icon.
 */
public class StatusItem {
    private String title;
    private int iconResId;

    public StatusItem(String title, int iconResId) {
        this.title = title;
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }
}
