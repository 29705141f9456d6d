package org.alvenex.android.room.nawrsimage;

/**
 * One badge of the badge shop: its price in points, its drawable and the key saved when bought.
 */
public class ImageItem {
	private String points;
	private int imageRes;
	private String key;

	public ImageItem(String points, int imageRes, String key) {
		this.points = points;
		this.imageRes = imageRes;
		this.key = key;
	}

	public String getPoints() {
		return points;
	}

	public int getImageRes() {
		return imageRes;
	}

	public String getKey() {
		return key;
	}
}
