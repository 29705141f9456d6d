/*
 * Drives a TitanicTextView by feeding it a value from 0 to 1 every frame, once every two seconds
 * and without end. It stops after the view reports that it has left its window.
 */
package org.alvenex.android.titanic.library;

import android.animation.ValueAnimator;

/**
 * Runs the wave of a TitanicTextView until the view leaves its window.
 */
public class TitanicAnimator {
	public void start(final TitanicTextView textView) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(2000);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The flag is checked on every frame, so the animation ends at the first frame
				// after the view is detached.
				if (textView.detached) {
					animation.cancel();
				}
				textView.setWaveOffset((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}
}
