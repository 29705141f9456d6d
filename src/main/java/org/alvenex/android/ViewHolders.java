package org.alvenex.android;

import android.widget.ImageView;
import android.widget.TextView;

import org.alvenex.android.mass.RainbowTextViewz;

/**
 * Consolidated ViewHolder classes for ListView adapters.
 * Each holder caches references to child views for efficient list scrolling
 * by avoiding repeated findViewById() calls.
 */
public class ViewHolders
{
    /**
     * ViewHolder for contact list items.
     */
    public static class ContactViewHolder
    {
        /**
         * Holders are filled when a row view is inflated and reused when the list recycles that
         * view, so every field must be rebound for each new position.
         */
        public RosterRegistry.RosterContact contact;
        public ImageView iconView;
        public ImageView avatarView;
    }

    /**
     * ViewHolder for simple icon+text rows.
     */
    public static class IconViewHolder
    {
        public ImageView image;
        public TextView text;
    }

    /**
     * ViewHolder for detailed roster rows.
     */
    public static class RosterViewHolder
    {
        public ImageView avatar;
        public RainbowTextViewz nameView;
        public TextView statusView;
        public ImageView statusIcon;
        public ImageView badge;
        public ImageView groupIcon;
        public ImageView muteIcon;
        public ImageView clientIcon;
        public TextView title;
        public TextView subtitle;
    }

    /**
     * ViewHolder for section headers.
     */
    public static class HeaderViewHolder
    {
        public ImageView icon;
        public TextView label;
        public TextView value;
        public ImageView arrow;
    }

}
