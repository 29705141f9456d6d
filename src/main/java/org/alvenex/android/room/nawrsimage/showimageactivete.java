/*
 * Hosts the badge shop. It builds a fixed catalog of 25 images with their prices and keys and
 * shows them in a grid through ImageAdapter, which also handles redemption.
 */
package org.alvenex.android.room.nawrsimage;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.alvenex.R;
import org.alvenex.android.Chats.ChatSource;
import org.alvenex.android.mass.MelodyService;

public class showimageactivete extends AppCompatActivity {
	// Manage preferences
	private SharedPreferences preferences;

	/**
	 * Static, so every instance of this activity shares one field; it is reassigned from the
	 * singleton on each onCreate.
	 */
	private static MelodyService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service=MelodyService.getInstance();
		// Initialize preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.nawrsimage);

		// Each entry is a price string, a drawable and a key. The adapter parses the digits out of
		// the price, and the key is the part stored in preferences when the badge is redeemed, so
		// the key is what tells badges apart there.
		ImageItem[] items = {
				new ImageItem("10000",R.drawable.nawrs1,"nawrs1"),
				new ImageItem("10000", R.drawable.nawrs2,"nawrs2"),
				new ImageItem("10000", R.drawable.nawrs3,"nawrs3"),
				new ImageItem("10000", R.drawable.nawrs4,"nawrs4"),
				new ImageItem("10000", R.drawable.nawrs5,"nawrs5"),
				new ImageItem("10000", R.drawable.nawrs6,"nawrs6"),
				new ImageItem("15000",R.drawable.nawrs7,"nawrs7"),
				new ImageItem("15000", R.drawable.nawrs8,"nawrs8"),
				new ImageItem("15000", R.drawable.nawrs9,"nawrs9"),
				new ImageItem("15000", R.drawable.nawrs10,"nawrsq"),
				new ImageItem("15000",R.drawable.nawrs11,"nawrsl"),
				new ImageItem("15000", R.drawable.nawrs12,"nawrsk"),
				new ImageItem("15000", R.drawable.nawrs13,"nawrsj"),
				new ImageItem("15000", R.drawable.nawrs14,"nawrsh"),
				new ImageItem("15000",R.drawable.nawrs15,"nawrsg"),
				new ImageItem("15000", R.drawable.nawrs16,"nawrsf"),
				new ImageItem("15000", R.drawable.nawrs17,"nawrsd"),
				new ImageItem("15000", R.drawable.nawrs18,"nawrsa"),
				new ImageItem("10000",R.drawable.nawrs19,"nawrsm"),
				new ImageItem("10000", R.drawable.nawrs20,"nawrsn"),
				new ImageItem("10000", R.drawable.nawrs21,"nawrsb"),
				new ImageItem("10000", R.drawable.nawrs22,"nawrsv"),
				new ImageItem("15000", R.drawable.nawrs23,"nawrsc"),
				new ImageItem("15000",R.drawable.nawrs24,"nawrsx"),
				new ImageItem("15000", R.drawable.nawrs25,"nawrsz")
		};

		RecyclerView recyclerView = findViewById(R.id.recyclerView);

		ImageAdapter adapter = new ImageAdapter(this, items);

		// Tells RecyclerView that changes to the items never change its own size, which holds
		// because the array is fixed once built.
		recyclerView.setHasFixedSize(true);

		// The column count comes from ChatSource.getColumnCount for this context.
		recyclerView.setLayoutManager(
				new GridLayoutManager(this, ChatSource.getColumnCount(this))
		);

		recyclerView.setAdapter(adapter);
	}
	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}


}
