/*
 * Draws the theme's list-divider drawable after each visible RecyclerView child and reserves room
 * for it. getItemOffsets pads each item by the divider's intrinsic size, at the bottom in vertical
 * mode or on the right in horizontal mode. onDraw then paints the divider into that gap through
 * drawVertical or drawHorizontal, chosen by the orientation field the constructor sets.
 */
package org.alvenex.android.MemberAdapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
	
	/**
	 * Single theme attribute read in the constructor; the divider drawable is taken from index 0
	 * of the resulting TypedArray.
	 */
	private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
	
	private Drawable divider;
	
	private int orientation;
	
	/**
	 * Accepts only the two LinearLayoutManager constants and throws on anything else, so onDraw
	 * and getItemOffsets only ever see one of those two values.
	 */
	public void setOrientation(int orientation) {
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
	}
	
	public DividerItemDecoration(Context context, int orientation) {
		TypedArray attributes = context.obtainStyledAttributes(ATTRS);
		divider = attributes.getDrawable(0);
		// The TypedArray is handed back once the drawable has been read from it.
		attributes.recycle();
		this.setOrientation(orientation);
	}
	
	@Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }


	@Override
	public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {

		if (orientation == LinearLayoutManager.VERTICAL) {
			//画横线，就是往下偏移一个分割线的高度
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			//画竖线，就是往右偏移一个分割线的宽度
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}

   
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just past the child's bottom margin: a child ending at 200 with
            // margin 8 and a divider 2 high is drawn from 208 to 210, across the parent's padded
            // width.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

   
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Mirrors drawVertical: the divider starts after the child's right margin and spans
            // the parent's padded height.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
