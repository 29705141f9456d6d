// Stand-in for the FabButton library's FabButton: a round button with an icon and a 0..100 progress ring;
// at 100 it shows its end icon until resetIcon().
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FabButton extends ImageView {
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable icon, endIcon;
	private volatile float progress;
	private volatile boolean showProgress;

	public FabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		// This stub uses a fixed colour and ignores the layout attributes that the library's
		// FabButton reads its colours from.
		circle.setColor(0xFF2196F3);
		setBackground(circle);
		setScaleType(ScaleType.CENTER);
		ring.setStyle(Paint.Style.STROKE);
		ring.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
		ring.setColor(0xFFFFFFFF);
	}

	public void setIcon(Drawable icon, Drawable endIcon) {
		this.icon = icon;
		this.endIcon = endIcon;
		setImageDrawable(icon);
	}

	public void resetIcon() {
		setImageDrawable(icon);
	}

	public void showProgress(boolean show) {
		showProgress = show;
		postInvalidate();
	}

	public void setProgress(float value) {
		progress = Math.max(0f, Math.min(100f, value));
		if (progress >= 100f && endIcon != null) {
			post(new Runnable() {
				public void run() {
					setImageDrawable(endIcon);
				}
			});
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!showProgress) return;
		float inset = ring.getStrokeWidth() / 2;
		canvas.drawArc(new RectF(inset, inset, getWidth() - inset, getHeight() - inset), -90f, 3.6f * progress, false, ring);
	}
}
