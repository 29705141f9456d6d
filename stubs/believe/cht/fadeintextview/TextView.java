// Stand-in for the FadeInTextView library's TextView: a text view whose new text fades in.
package believe.cht.fadeintextview;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {
	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		if (isAttachedToWindow()) {
			setAlpha(0f);
			animate().alpha(1f).setDuration(600);
		}
	}
}
