/*
 * Shows the user's point balance together with buttons that buy point packs and open the colour
 * and badge stores. The balance comes from a static value and is redrawn on every resume. It is
 * also redrawn when refreshPointsLabel is called from elsewhere while this screen is in front,
 * because the static `visible` field holds the resumed instance only between onResume and onPause.
 */
package org.alvenex.android.mass;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.alvenex.R;
import org.alvenex.android.listeners.PacketHandler;
import org.alvenex.android.room.nawrsimage.showimageactivete;

import billing.StoreBilling;

/**
 * Points store: shows the balance the server bot reported, offers point packs through the app
 * store's billing, and leads to the colour and badge stores. Points come only from the bot.
 */
public class service extends AppCompatActivity {
	/**
	 * Point amounts on sale; each becomes a button and a product id such as "points_5000".
	 */
	private static final int[] PACKS = {5000, 20000, 100000, 250000};
	private static service visible;
	private TextView pointsLabel;

	/**
	 * Can be called from any thread; it does nothing when no store screen is in front.
	 */
	public static void refreshPointsLabel() {
		// Read into a local once, so an onPause that clears the field during this call cannot
		// cause a null dereference.
		final service store = visible;
		if (store != null) {
			store.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					store.showPoints();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		// 16 dp of padding converted to pixels: 32 on a density-2 screen.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		list.setPadding(pad, pad, pad, pad);
		pointsLabel = new TextView(this);
		pointsLabel.setTextSize(22);
		list.addView(pointsLabel);
		for (final int points : PACKS) {
			addButton(list, getString(R.string.store_pack, points), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buy(points);
				}
			});
		}
		addButton(list, getString(R.string.store_colors), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(service.this, GoogleAdscolor.class));
			}
		});
		addButton(list, getString(R.string.store_badges), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(service.this, showimageactivete.class));
			}
		});
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}

	private void addButton(LinearLayout list, String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		list.addView(button);
	}

	private void showPoints() {
		pointsLabel.setText(getString(R.string.store_balance, PacketHandler.fundsValue));
	}

	private void buy(int points) {
		// A false result means the purchase did not go through, and the user is told so.
		if (!StoreBilling.purchase(this, "points_" + points))
			Toast.makeText(this, R.string.store_not_paid, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		visible = this;
		showPoints();
	}

	@Override
	protected void onPause() {
		super.onPause();
		visible = null;
	}
}
