/*
 * Item decoration that reserves a gap after each list child and paints a grey bar into it.
 * getItemOffsets adds the gap on the right for horizontal lists and at the bottom otherwise.
 * onDraw then paints that gap for every child now attached, so both methods must use the same
 * orientation test.
 */
package com.lordavia.instaqrcode.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lordavia.instaqrcode.util.ImageSaver;

/**
 * 列表项之间 1dp 的灰色分割线，方向同 LinearLayoutManager。
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final int thickness;
    private final Paint paint = new Paint();

    public DividerDecoration(Context context, int orientation) {
        this.orientation = orientation;
        // Rounding can give 0 on low-density screens (1dp at density 0.4 rounds to 0), so the
        // thickness is held at one pixel or more.
        this.thickness = Math.max(1, ImageSaver.dpToPx(context, 1));
        paint.setColor(0xFFDDDDDD);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any orientation other than HORIZONTAL is treated as vertical.
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, thickness, 0);
        } else {
            outRect.set(0, 0, 0, thickness);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // The margin and translation are added so the bar follows a child that is offset
                // or animating.
                int left = child.getRight() + lp.rightMargin + Math.round(child.getTranslationX());
                c.drawRect(left, parent.getPaddingTop(), left + thickness,
                        parent.getHeight() - parent.getPaddingBottom(), paint);
            } else {
                // Same rule on the vertical axis: the bar starts just below the child's bottom
                // margin and spans the padded width.
                int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                        top + thickness, paint);
            }
        }
    }
}
