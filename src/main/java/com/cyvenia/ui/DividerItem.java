/*
 * Item decoration that leaves a gap after each item and paints the divider drawable into that gap.
 * getItemOffsets and onDraw must agree: both use size() for the gap and isLast to skip the final
 * item, so the painted line fills exactly the space that was left.
 */
package com.cyvenia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider between the items of a list, drawn with the theme's android:listDivider (a 1px grey
 * line when the theme has none). Orientation 0 draws horizontal lines between the rows of a
 * vertical list; any other value draws vertical lines between the columns of a horizontal list.
 * No line follows the last item.
 */
public class DividerItem extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;
    private final boolean mBetweenRows;

    public DividerItem(Context context, int orientation) {
        // Reads listDivider from the context's theme; the TypedArray is recycled at once, because
        // only the drawable is kept.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable divider = a.getDrawable(0);
        a.recycle();
        mDivider = divider != null ? divider : new ColorDrawable(Color.parseColor("#E0E0E0"));
        mBetweenRows = orientation == 0;
    }

    private int size() {
        int size = mBetweenRows ? mDivider.getIntrinsicHeight() : mDivider.getIntrinsicWidth();
        // A ColorDrawable reports -1 as its intrinsic size, so it gets 1px; a drawable 2px high
        // gives a 2px gap.
        return size > 0 ? size : 1;
    }

    private boolean isLast(View child, RecyclerView parent, RecyclerView.State state) {
        // Uses the State's item count, so the last item is known during layout. A child with no
        // adapter position gives -1, which counts as last only when the list has no items.
        return parent.getChildAdapterPosition(child) >= state.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isLast(view, parent, state)) {
            outRect.set(0, 0, 0, 0);
        } else if (mBetweenRows) {
            outRect.set(0, 0, 0, size());
        } else {
            outRect.set(0, 0, size(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int size = size();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mBetweenRows) {
                // Starts below the child's bottom margin and follows translationY, so the line
                // moves with an item that is animating.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                mDivider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size);
            } else {
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                mDivider.setBounds(left, parent.getPaddingTop(), left + size, parent.getHeight() - parent.getPaddingBottom());
            }
            mDivider.draw(c);
        }
    }
}
