/*
 * Follows one gesture at a time in mMode, which is set on each down and moved on during moves. It
 * stays NONE until the finger passes the touch slop, then becomes SWIPE for a sideways drag or
 * VERTICAL for a list scroll; CLOSE means the down only closes the open row. A row slides by
 * scrollTo, so its scrollX runs from 0 (shut) to mRightViewWidth (open). onInterceptTouchEvent
 * claims the gesture for the list, onTouchEvent moves the row and settles it on release, and
 * layoutChildren keeps the row content as wide as the row.
 */
package com.cyvenia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows slide sideways to show buttons at their right. A row is a ViewGroup whose
 * first child is the row content and whose following children (the right part) lie past the
 * right edge: the list makes the first child as wide as the row, and a horizontal drag scrolls
 * the row by up to the right width. On release the row snaps open or shut. One row is open at a
 * time: a touch anywhere but on the open row's buttons closes it and goes no further. Taps and
 * vertical scrolling otherwise reach the rows as usual.
 */
public class SwipeListView extends ListView {
    private static final int MODE_NONE = 0, MODE_SWIPE = 1, MODE_VERTICAL = 2, MODE_CLOSE = 3;

    private int mRightViewWidth;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private int mStartScroll;
    private int mMode = MODE_NONE;
    /**
     * The row under the last down, or null if the down hit no row; the list may reuse the view, so
     * it is valid only for the current gesture.
     */
    private View mTouchRow;
    /**
     * The one row left open after a release; closeRow, setAdapter and row recycling clear it.
     */
    private View mOpenRow;
    /**
     * Posted rather than called directly, because layoutChildren runs inside a layout pass.
     */
    private final Runnable mRelayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 200dp rounded to pixels; at density 2.0 that is 400px.
        mRightViewWidth = (int) (200 * getResources().getDisplayMetrics().density + 0.5f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A row view is shut before the list reuses it, so an open slide does not carry over to
        // another position's data.
        setRecyclerListener(new RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                closeRow(view);
            }
        });
    }

    /**
     * How far a row slides open, in pixels: the width of its right part. 200dp by default.
     */
    public void setRightViewWidth(int width) {
        mRightViewWidth = width;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old rows are about to be discarded, so no reference to them may outlive the adapter.
        mOpenRow = null;
        mTouchRow = null;
        mMode = MODE_NONE;
        super.setAdapter(adapter);
    }

    private void closeRow(View row) {
        row.scrollTo(0, 0);
        if (row == mOpenRow) {
            mOpenRow = null;
        }
    }

    /**
     * Gives each row's content (its first child) the row's width, so that the right part starts
     * past the right edge. A row that needed it is measured and laid out again at once; if its
     * height changed, the list is laid out again after this pass.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            int width = row.getWidth();
            // Skips rows that have no right part, and rows not laid out yet (width 0).
            if (!(row instanceof ViewGroup) || ((ViewGroup) row).getChildCount() < 2 || width == 0) {
                continue;
            }
            ViewGroup.LayoutParams lp = ((ViewGroup) row).getChildAt(0).getLayoutParams();
            // A LinearLayout child with a weight would be resized by that weight, so the weight is
            // cleared to let the fixed width hold.
            boolean weighted = lp instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) lp).weight != 0;
            if (lp.width == width && !weighted) {
                continue;
            }
            lp.width = width;
            if (weighted) {
                ((LinearLayout.LayoutParams) lp).weight = 0;
            }
            int height = row.getHeight();
            int rowHeight = row.getLayoutParams() == null ? 0 : row.getLayoutParams().height;
            row.forceLayout();
            // The height follows a fixed row height when one is set and the content otherwise; for
            // example, content that now wraps onto more lines gets its taller height here.
            row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), rowHeight > 0
                    ? MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Laid out in place with the new height; the rows below are moved only by the posted
            // relayout.
            row.layout(row.getLeft(), row.getTop(), row.getRight(), row.getTop() + row.getMeasuredHeight());
            if (row.getMeasuredHeight() != height) {
                post(mRelayout);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every down passes through here, even when a child takes the touch, so onDown sees all
        // downs.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onDown(ev);
            if (mMode == MODE_CLOSE) {
                // Taking the down keeps it from the rows, so a touch that closes the open row does
                // not also click.
                return true;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mMode == MODE_NONE && startSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // In CLOSE mode a drag can still slide the open row itself; startSwipe allows this
                // only when the touch is on that row.
                if (mMode == MODE_NONE || mMode == MODE_CLOSE) {
                    startSwipe(ev);
                }
                if (mMode == MODE_SWIPE) {
                    // Adds the drag distance to the scroll at swipe start. Dragging left by 150px
                    // from shut gives scrollX 150, kept between 0 and mRightViewWidth.
                    int x = mStartScroll + (int) (mDownX - ev.getX());
                    mTouchRow.scrollTo(Math.max(0, Math.min(mRightViewWidth, x)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset before settling, so the next gesture starts from NONE even though this
                // branch returns early.
                int mode = mMode;
                mMode = MODE_NONE;
                if (mode == MODE_SWIPE) {
                    // Past half, the row snaps open: with a width of 400, scrollX 201 opens and
                    // 200 shuts.
                    if (mTouchRow.getScrollX() > mRightViewWidth / 2) {
                        mTouchRow.scrollTo(mRightViewWidth, 0);
                        mOpenRow = mTouchRow;
                    } else {
                        closeRow(mTouchRow);
                    }
                    return true;
                } else if (mode == MODE_CLOSE) {
                    if (mOpenRow != null) {
                        closeRow(mOpenRow);
                    }
                    return true;
                }
                break;
        }
        // In CLOSE mode the list consumes the events itself, so they never reach its own click and
        // scroll handling.
        return mMode == MODE_CLOSE || super.onTouchEvent(ev);
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        int position = pointToPosition((int) mDownX, (int) mDownY);
        // pointToPosition gives an adapter position, so subtracting the first visible position
        // gives the child index.
        mTouchRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        boolean onOpenButtons = mTouchRow != null && mTouchRow == mOpenRow
                && mDownX >= mOpenRow.getRight() - mOpenRow.getScrollX();
        mMode = mOpenRow != null && !onOpenButtons ? MODE_CLOSE : MODE_NONE;
    }

    /**
     * Starts sliding the touched row once the finger has moved sideways past the touch slop. In
     * close mode only the open row itself may be slid (shut).
     */
    private boolean startSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX), dy = Math.abs(ev.getY() - mDownY);
        if (mMode == MODE_NONE && dy > mTouchSlop && dy > dx) {
            // Once the gesture is vertical, it stays with the list, and no swipe can start until
            // the next down.
            mMode = MODE_VERTICAL;
        } else if (dx > mTouchSlop && dx > dy && mTouchRow != null
                && (mMode == MODE_NONE || mTouchRow == mOpenRow)) {
            if (mOpenRow != null && mOpenRow != mTouchRow) {
                closeRow(mOpenRow);
            }
            mMode = MODE_SWIPE;
            mStartScroll = mTouchRow.getScrollX();
            // Counting restarts from the current x, so the row does not jump by the slop distance.
            mDownX = ev.getX();
            // Stops any parent from intercepting the rest of this gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
            // The list may have taken the down itself: end its tap and press handling.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return false;
    }
}
