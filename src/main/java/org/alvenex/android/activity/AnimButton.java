package org.alvenex.android.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * Send button of the chat input: state 1 shows the microphone (hold to record), state 2 the send
 * arrow; a change pops the icon in.
 */
public class AnimButton extends ImageView {
	private int state;

	public AnimButton(Context context) {
		super(context);
		setState(1);
	}

	public AnimButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setState(1);
	}

	public void setState(int state) {
		if (this.state == state) {
			return;
		}
		this.state = state;
		setImageResource(state == 2 ? android.R.drawable.ic_menu_send : android.R.drawable.ic_btn_speak_now);
		ScaleAnimation pop = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		pop.setDuration(150);
		startAnimation(pop);
	}
}
