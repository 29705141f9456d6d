/*
 * An entry in the popup: a caller-chosen id that is reported back on a tap, and the title that is
 * displayed.
 */
package org.alvenex.android.popup;

/**
 * One entry of an ActionMenu.
 */
public class ActionMenuItem {
    private int id;
    private String title;

    public ActionMenuItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
