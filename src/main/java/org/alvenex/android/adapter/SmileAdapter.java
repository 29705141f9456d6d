/*
 * Binds smiley image files to a list. Each item is a key of the given table, and each row shows
 * the image file that key maps to, scaled to a fixed height.
 */
package org.alvenex.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.alvenex.R;

public class SmileAdapter extends ArrayAdapter<String> {

    private Hashtable<String, String> smileFiles;
    private int smileSize;
    private Context context;

    protected SmileAdapter(Context context, Hashtable<String, String> smileFiles, int smileSize) {
        // The items are a copy of the table's keys taken here, so keys added to the table later do
        // not show up. Hashtable gives the keys no fixed order.
        super(context, 0, new ArrayList<String>(smileFiles.keySet()));
        this.context = context;
        this.smileFiles = smileFiles;
        this.smileSize = smileSize;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String smile = getItem(position);
        View view = convertView;
        if (view == null) {
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.smile, null);
        }
        Bitmap bmp = BitmapFactory.decodeFile(smileFiles.get(smile));
        if (bmp != null) {
            // Example: a 60x40 image with smileSize 20 gives a divisor of 40/20 = 2.0, so it is
            // scaled to 30x20. The int cast truncates any fractional width.
            int height = bmp.getHeight();
            // scale to the smile size, keeping the aspect ratio
            bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() / (height / (double) smileSize)), smileSize, true);
            ((ImageView) view.findViewById(R.id.smile)).setImageBitmap(bmp);
        }
        return view;
    }
}
