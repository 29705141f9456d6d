/*
 * Decides which pictures to show and where to start, then pages through them with a pager that
 * builds one image view per page when the page is needed. An unset or "null" "position" shows one
 * file only; otherwise it shows every file in the images folder sorted by name and starts at the
 * named one. Each bitmap is downsampled so that its longer side is at most 2048 pixels.
 */
package org.alvenex.imageslider;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.alvenex.android.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Full-screen image viewer. "position" names a chat picture in the images folder, and the pager
 * slides over that folder; "null" shows the single picture "image" (a cached avatar, found by
 * "jidrr" when the path is missing). A tap closes the viewer.
 */
public class FullScreenViewActivity extends Activity {
	private final List<String> paths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String position = getIntent().getStringExtra("position");
		int start = 0;
		// Both a missing extra and the literal string "null" select the single-picture mode.
		if (position == null || position.equals("null")) {
			String image = getIntent().getStringExtra("image");
			String jid = getIntent().getStringExtra("jidrr");
			// The cached copy is used only when there is a jid to name it; otherwise a missing
			// path stays as given, and a null path gives an empty page.
			if ((image == null || !new File(image).exists()) && jid != null) {
				image = StoragePaths.imageCacheDir + jid;
			}
			paths.add(image);
		} else {
			// list() returns null when the folder is missing or unreadable, which leaves the list
			// empty.
			String[] names = new File(StoragePaths.imageDir).list();
			if (names != null) {
				// Name order sets the paging order, so the same folder always gives the same
				// sequence.
				Arrays.sort(names);
				for (String name : names) {
					if (new File(StoragePaths.imageDir, name).isFile()) {
						paths.add(StoragePaths.imageDir + name);
					}
				}
			}
			start = paths.indexOf(StoragePaths.imageDir + position);
			// A picture not in the folder listing is shown alone instead of starting at the wrong
			// page.
			if (start < 0) {
				paths.clear();
				paths.add(StoragePaths.imageDir + position);
				start = 0;
			}
		}
		ViewPager pager = new ViewPager(this);
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return paths.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself as the page key, so plain identity
				// matches them.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int index) {
				ImageView view = new ImageView(FullScreenViewActivity.this);
				view.setImageBitmap(decode(paths.get(index)));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int index, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setCurrentItem(start);
		setContentView(pager);
	}

	private Bitmap decode(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, so nothing is allocated yet.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// The sample size doubles until the longer side fits: a 5000-pixel side goes 1 → 2 (2500)
		// → 4 (1250). For an unreadable file the size is −1, the loop never runs and the second
		// decode returns null.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
