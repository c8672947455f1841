/*
 * Keeps two numberings in step. The ViewPager superclass works in pager indices 0..n+1 of the
 * LoopAdapter wrapper, while the overridden accessors convert through toRealPosition and an offset
 * of one. A listener added in init watches for the pager coming to rest on either copy, jumps to
 * the matching real page, and forwards translated events to the one outer listener. setAdapter
 * wraps the given adapter, detaches the previous wrapper's observer and starts on pager index 1,
 * so real page 0 shows first.
 */
package com.cyvenia.viewPager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager that loops: for n real pages it holds n + 2, a copy of the last page before the
 * first and a copy of the first after the last, and jumps from a copy to its original once the
 * pager comes to rest on it. getAdapter, getCurrentItem, setCurrentItem and the page change
 * listener all use real indices 0..n-1; setCurrentItem(n) goes on to page 0 through the
 * trailing copy. A real count of 0 gives an empty pager.
 */
public class LoopViewPager extends ViewPager {
    /**
     * Null until a non-null adapter is set; realCount treats null as zero pages.
     */
    private LoopAdapter mLoopAdapter;
    /**
     * Only one outer listener is kept. addOnPageChangeListener is not overridden, so listeners
     * added that way receive raw pager indices.
     */
    private OnPageChangeListener mOuterListener;
    /**
     * Updated from onPageScrollStateChanged, so onPageScrolled only jumps while the pager is idle.
     */
    private int mScrollState = SCROLL_STATE_IDLE;
    /**
     * Starts at -1, so the first selection is always reported. With n=3, swiping from index 3 to 4
     * selects real 0, and the jump to index 1 selects real 0 again; that second event is
     * swallowed.
     */
    private int mLastRealPosition = -1;

    public LoopViewPager(Context context) {
        super(context);
        init();
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Maps a pager position to the real one: (position - 1) mod count, so 0 gives count - 1 and
     * count + 1 gives 0. A count of 0 or less gives 0.
     */
    public static int toRealPosition(int position, int count) {
        if (count <= 0) {
            return 0;
        }
        // Java's % keeps the sign of the dividend, so negatives are fixed below. With count 3,
        // position 0 gives (-1)%3 = -1, then +3 = 2; position 4 gives 3%3 = 0.
        int real = (position - 1) % count;
        return real < 0 ? real + count : real;
    }

    private int realCount() {
        return mLoopAdapter == null ? 0 : mLoopAdapter.mReal.getCount();
    }

    private void init() {
        super.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A resting position can also be reported here while the state is already idle.
                // Jumping in this case means a rest reached without a state change still leaves
                // the copy.
                if (positionOffset == 0 && mScrollState == SCROLL_STATE_IDLE) {
                    jumpFromCopy();
                }
                if (mOuterListener != null && realCount() > 0) {
                    mOuterListener.onPageScrolled(toRealPosition(position, realCount()), positionOffset,
                            positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // With no pages, toRealPosition returns 0, so the outer listener then sees page 0.
                int real = toRealPosition(position, realCount());
                if (real != mLastRealPosition) {
                    mLastRealPosition = real;
                    if (mOuterListener != null) {
                        mOuterListener.onPageSelected(real);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mScrollState = state;
                if (state == SCROLL_STATE_IDLE) {
                    jumpFromCopy();
                }
                if (mOuterListener != null) {
                    mOuterListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    private void jumpFromCopy() {
        int count = realCount();
        int current = super.getCurrentItem();
        // Indices 0 and count+1 are the copies. With count 3, index 0 goes to 3 (real page 2) and
        // index 4 goes to 1 (real page 0). The jump has no animation, and the content looks the
        // same before and after it.
        if (count > 0 && (current == 0 || current == count + 1)) {
            super.setCurrentItem(current == 0 ? count : 1, false);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (mLoopAdapter != null) {
            // Unregisters the observer, so later changes to the old real adapter no longer notify
            // a discarded wrapper.
            mLoopAdapter.release();
        }
        mLoopAdapter = adapter == null ? null : new LoopAdapter(adapter);
        // Reset, so the first selection on the new adapter is reported even if it has the same
        // real index as before.
        mLastRealPosition = -1;
        super.setAdapter(mLoopAdapter);
        if (realCount() > 0) {
            // Index 1 is real page 0. With no pages the pager is left where super.setAdapter put
            // it.
            super.setCurrentItem(1, false);
        }
    }

    /**
     * The real adapter, so getCount() is the real count.
     */
    @Override
    public PagerAdapter getAdapter() {
        return mLoopAdapter == null ? null : mLoopAdapter.mReal;
    }

    @Override
    public int getCurrentItem() {
        // Returns 0 when there are no pages.
        return toRealPosition(super.getCurrentItem(), realCount());
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (realCount() > 0) {
            // Shifted by one. Item n becomes pager index n+1, the trailing copy, which
            // jumpFromCopy then swaps for index 1. Item -1 becomes index 0, which becomes index n.
            // With no pages the call is ignored.
            super.setCurrentItem(item + 1, smoothScroll);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Replaces any earlier listener rather than adding one; passing null stops forwarding.
        mOuterListener = listener;
    }

    /**
     * Wraps the real adapter with count + 2 pages. Fragment adapters get the raw pager position,
     * so every page has its own item id and fragment (their getItem maps it with
     * toRealPosition); other adapters get the real position.
     */
    private class LoopAdapter extends PagerAdapter {
        final PagerAdapter mReal;
        private final boolean mRawPositions;
        /**
         * Forwards the real adapter's change notices, so the wrapper's count of n+2 is recomputed
         * whenever the real count changes.
         */
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        };

        LoopAdapter(PagerAdapter real) {
            mReal = real;
            // Decided once, when the adapter is wrapped; a later change of adapter type needs a
            // new setAdapter call.
            mRawPositions = real instanceof FragmentPagerAdapter || real instanceof FragmentStatePagerAdapter;
            mReal.registerDataSetObserver(mObserver);
        }

        void release() {
            mReal.unregisterDataSetObserver(mObserver);
        }

        private int map(int position) {
            // Other adapters get the real index, so the copy at 0 and page n both ask for real
            // page n-1 and that page is built twice.
            return mRawPositions ? position : toRealPosition(position, mReal.getCount());
        }

        @Override
        public int getCount() {
            int count = mReal.getCount();
            // No real pages gives 0, not 2, so the pager never shows copies of nothing.
            return count > 0 ? count + 2 : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return mReal.instantiateItem(container, map(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mReal.destroyItem(container, map(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mReal.setPrimaryItem(container, map(position), object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mReal.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mReal.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mReal.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return mReal.getItemPosition(object);
        }

        @Override
        public Parcelable saveState() {
            // Saved state is entirely the real adapter's, so a restore gives it back unchanged.
            return mReal.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mReal.restoreState(state, loader);
        }
    }
}
