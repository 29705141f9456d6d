// Stand-in for the FPSAnimator library's SpriteSheetDrawer: plays the frames of a sprite sheet, one every
// frequency(int) ticks, once or looping (spriteLoop(boolean)).
package com.daasuu.library.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class SpriteSheetDrawer extends BaseDrawer {
	private final Bitmap sheet;
	private final int frameWidth, frameHeight, frames, perLine;
	private boolean loop;
	private int frequency = 1, ticks;

	public SpriteSheetDrawer(Bitmap sheet, int frameWidth, int frameHeight, int frames, int perLine) {
		this.sheet = sheet;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.frames = frames;
		this.perLine = perLine;
	}

	public SpriteSheetDrawer spriteLoop(boolean loop) {
		this.loop = loop;
		return this;
	}

	public SpriteSheetDrawer frequency(int frequency) {
		this.frequency = Math.max(1, frequency);
		return this;
	}

	@Override
	public void draw(Canvas canvas, float x, float y) {
		int index = ticks++ / frequency;
		index = loop ? index % frames : Math.min(index, frames - 1);
		int left = index % perLine * frameWidth, top = index / perLine * frameHeight;
		canvas.drawBitmap(sheet, new Rect(left, top, left + frameWidth, top + frameHeight),
				new RectF(x, y, x + frameWidth, y + frameHeight), null);
	}
}
