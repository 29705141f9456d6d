/*
 * Supplies StatusItem rows to a list or spinner widget, drawing each one from the
 * custom_spinner_item layout with the item's title and icon.
 */
package org.alvenex.android.mass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.alvenex.R;

public class SpinnerItemAdapter extends BaseAdapter {
    Context context;
    ArrayList<StatusItem> items;
    public static String SEPARATOR = ".";

    public SpinnerItemAdapter(Context context, ArrayList<StatusItem> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the widget shows no rows instead of failing.
        if(items == null) {
            return 0;
        }

        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused when one is passed in, and a new one is inflated only
        // otherwise. attachToRoot is false so that the parent widget adds the row itself.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_spinner_item, parent, false);
        }

        StatusItem item = items.get(position);

        // title text
        TextView txtTitle = convertView
                .findViewById(R.id.txtTitle);

        // status icon
        ImageView imgIcon = convertView
                .findViewById(R.id.imageView);

        txtTitle.setText(item.getTitle());
        imgIcon.setImageResource(item.getIconResId());

        return convertView;

    }
}
