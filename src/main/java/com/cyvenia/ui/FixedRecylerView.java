/*
 * Measures the list with a very large AT_MOST height, so the layout manager lays out every item
 * and the view takes their total height.
 */
package com.cyvenia.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that takes the full height of its content, for use inside a scrolling parent
 * (a row of a list): every item shows and the view itself never scrolls.
 */
public class FixedRecylerView extends RecyclerView {

    public FixedRecylerView(Context context) {
        super(context);
    }

    public FixedRecylerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedRecylerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Integer.MAX_VALUE >> 2 is about the largest size a MeasureSpec can hold, since its top
        // two bits hold the mode; the height spec passed in is ignored.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
