/*
 * Wraps whatever adapter is set in an inner class that adds one footer position, and turns
 * scroll-idle events into paging calls. Inner positions are kept unchanged, and the footer sits at
 * the index equal to the inner item count. mLoading blocks repeated onLoadMore calls:
 * onScrollStateChanged sets it, and the caller must clear it through loadMoreComplate or
 * refreshComplate, or paging stops for good. The inner adapter's change notifications reach
 * RecyclerView through an observer on the wrapper.
 */
package com.cyvenia.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * RecyclerView with a footer view after the items and load-more paging: when scrolling comes to
 * rest with the last item in view, no load is running and loading is enabled, it shows the
 * footer and calls LoadDataListener.onLoadMore(). Pull-to-refresh is left to an outer
 * SwipeRefreshLayout, so there is no stretch header.
 */
public class AnimRFRecyclerView extends RecyclerView {
    /**
     * Inner adapters must not use this value as a view type, because onCreateViewHolder would
     * build a footer box for it and putFooterIn would treat the holder as a footer.
     */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private View mFootView;
    private float mHeaderImageMinAlpha = 1f;
    private LoadDataListener mLoadDataListener;
    private boolean mRefreshEnable = true;
    /**
     * True from the moment onLoadMore is called until the caller reports completion; while it is
     * true, idle scroll events start nothing.
     */
    private boolean mLoading;
    private WrapAdapter mWrapAdapter;

    public AnimRFRecyclerView(Context context) {
        super(context);
    }

    public AnimRFRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimRFRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The footer follows the items. Its visibility is left to the caller, except that
     * onLoadMore shows it and loadMoreComplate hides it.
     */
    public void addFootView(View view) {
        mFootView = view;
        if (mWrapAdapter != null) {
            // The footer adds or removes a position, so the wrapper must recount; if no adapter is
            // set yet, the footer is counted when one is.
            mWrapAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Kept for the pull header's fade; this list has no header, so it only stores the value.
     */
    public void setHeaderImageMinAlpha(float alpha) {
        mHeaderImageMinAlpha = alpha;
    }

    public void setLoadDataListener(LoadDataListener listener) {
        mLoadDataListener = listener;
    }

    /**
     * Whether more data can be loaded; false stops onLoadMore, e.g. on the last page.
     */
    public void setRefreshEnable(boolean enable) {
        mRefreshEnable = enable;
    }

    public void refreshComplate() {
        // Only clears the loading flag and leaves the footer's visibility as it is.
        mLoading = false;
    }

    public void loadMoreComplate() {
        mLoading = false;
        if (mFootView != null) {
            mFootView.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter is wrapped to add the footer; getAdapter() returns the wrapper, and the inner
     * adapter's notifications are passed on to it.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        if (mWrapAdapter != null) {
            // Unhooks the observer from the old inner adapter, so its later changes stop reaching
            // a wrapper that is no longer shown.
            mWrapAdapter.release();
        }
        mWrapAdapter = adapter == null ? null : new WrapAdapter(adapter);
        super.setAdapter(mWrapAdapter);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || mLoading || !mRefreshEnable || mLoadDataListener == null
                || mWrapAdapter == null || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        // The last inner index, not counting the footer. With 20 items lastItem is 19, and a
        // visible footer at position 20 also passes the check. With an empty inner adapter
        // lastItem is -1, so even "no visible item" (-1) passes and a load starts.
        int lastItem = mWrapAdapter.mInner.getItemCount() - 1;
        if (((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition() >= lastItem) {
            // Set before the listener runs, and it stays set until loadMoreComplate or
            // refreshComplate, so later idle events cannot start a second load.
            mLoading = true;
            if (mFootView != null) {
                mFootView.setVisibility(View.VISIBLE);
            }
            mLoadDataListener.onLoadMore();
        }
    }

    public interface LoadDataListener {
        void onRefresh();

        /**
         * Called on the UI thread from onScrollStateChanged; the implementation must later call
         * loadMoreComplate, or no further page will be requested.
         */
        void onLoadMore();
    }

    private class WrapAdapter extends Adapter<RecyclerView.ViewHolder> {
        final Adapter<RecyclerView.ViewHolder> mInner;

        /**
         * Each inner notification is repeated on the wrapper with the same positions. That is
         * valid because the footer always comes after every inner item.
         */
        private final AdapterDataObserver mObserver = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Adapter only offers single-item moves, so itemCount is 1 when the inner adapter
                // uses notifyItemMoved.
                notifyItemMoved(fromPosition, toPosition);
            }
        };

        @SuppressWarnings("unchecked")
        WrapAdapter(Adapter inner) {
            mInner = inner;
            // setHasStableIds throws once the adapter has observers, so it must run here, before
            // super.setAdapter attaches RecyclerView's observer.
            setHasStableIds(inner.hasStableIds());
            // Stays registered until release, which setAdapter calls when the adapter is replaced.
            mInner.registerAdapterDataObserver(mObserver);
        }

        void release() {
            mInner.unregisterAdapterDataObserver(mObserver);
        }

        private boolean isFooter(int position) {
            // With 5 inner items and a footer, position 5 is the footer and positions 0 to 4
            // belong to the inner adapter.
            return mFootView != null && position == mInner.getItemCount();
        }

        @Override
        public int getItemCount() {
            return mInner.getItemCount() + (mFootView != null ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return isFooter(position) ? TYPE_FOOTER : mInner.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            // The footer has no id, so stable-id matching never links it to an inner item.
            return isFooter(position) ? NO_ID : mInner.getItemId(position);
        }

        /**
         * Each footer holder gets its own box, and the footer view moves into the box that is
         * shown: a footer holder that is still animating out can then live beside a new one.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != TYPE_FOOTER) {
                return mInner.onCreateViewHolder(parent, viewType);
            }
            FrameLayout box = new FrameLayout(parent.getContext());
            // RecyclerView.LayoutParams are needed because the box is a direct child of the
            // RecyclerView.
            box.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // RecyclerView.ViewHolder is abstract, so the box needs an empty anonymous subclass.
            return new RecyclerView.ViewHolder(box) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (isFooter(position)) {
                putFooterIn(holder);
            } else {
                mInner.onBindViewHolder(holder, position);
            }
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            // Puts the footer back when a footer box is attached again without a rebind;
            // putFooterIn ignores all other holders.
            putFooterIn(holder);
        }

        private void putFooterIn(RecyclerView.ViewHolder holder) {
            // Returns early for item holders, when there is no footer, and when this box already
            // holds the footer, so repeated calls cost little.
            if (holder.getItemViewType() != TYPE_FOOTER || mFootView == null
                    || mFootView.getParent() == holder.itemView) {
                return;
            }
            // A view can have only one parent, so addView would throw if the footer were still
            // inside another box.
            if (mFootView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mFootView.getParent()).removeView(mFootView);
            }
            // A footer with no layout params gets full width and wrap-content height inside the
            // box.
            if (mFootView.getLayoutParams() == null) {
                mFootView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            ((ViewGroup) holder.itemView).addView(mFootView);
        }
    }
}
