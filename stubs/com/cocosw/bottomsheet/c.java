// Stand-in for the BottomSheet library's BottomSheet dialog and its builder (obfuscated names): a dialog at the
// bottom of the screen listing a menu resource's items; a tap reports the item id to the listener.
package com.cocosw.bottomsheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class c extends Dialog {
	c(Activity activity, int theme) {
		super(activity, theme);
	}

	public static class a_2 {
		private final Activity activity;
		private final int theme;
		private int title, menu;
		private DialogInterface.OnClickListener listener;

		public a_2(Activity activity, int theme) {
			this.activity = activity;
			this.theme = theme;
		}

		public a_2 b(int title) {
			this.title = title;
			return this;
		}

		public a_2 a(int menu) {
			this.menu = menu;
			return this;
		}

		public a_2 a(DialogInterface.OnClickListener listener) {
			this.listener = listener;
			return this;
		}

		public c b() {
			final c dialog = new c(activity, theme);
			MenuBuilder items = new MenuBuilder(activity);
			activity.getMenuInflater().inflate(menu, items);
			final List<MenuItem> visible = new ArrayList<MenuItem>();
			List<CharSequence> titles = new ArrayList<CharSequence>();
			for (int i = 0; i < items.size(); i++) {
				if (!items.getItem(i).isVisible()) continue;
				visible.add(items.getItem(i));
				titles.add(items.getItem(i).getTitle());
			}
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			if (title != 0) {
				TextView titleView = new TextView(activity);
				titleView.setText(title);
				int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
				titleView.setPadding(pad, pad, pad, pad / 2);
				layout.addView(titleView);
			}
			ListView list = new ListView(activity);
			list.setAdapter(new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_list_item_1, titles));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (listener != null) listener.onClick(dialog, visible.get(position).getItemId());
					dialog.dismiss();
				}
			});
			layout.addView(list);
			dialog.setContentView(layout);
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			return dialog;
		}
	}
}
