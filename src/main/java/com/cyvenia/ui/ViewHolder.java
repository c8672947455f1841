/*
 * Static helper that speeds up repeated view lookups: each root gets its own cache on first use,
 * and get returns the cached view for an id or finds it and stores it.
 */
package com.cyvenia.ui;

import android.util.SparseArray;
import android.view.View;

/**
 * findViewById with a cache: the views found under a root are kept in a SparseArray stored as
 * the root's tag, so the root must not use its tag for anything else.
 */
public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View root, int id) {
        SparseArray<View> cache;
        if (root.getTag() instanceof SparseArray) {
            cache = (SparseArray<View>) root.getTag();
        } else {
            cache = new SparseArray<View>();
            root.setTag(cache);
        }
        View child = cache.get(id);
        if (child == null) {
            child = root.findViewById(id);
            // A missing view is not cached, so it is searched for again on every call.
            if (child != null) {
                cache.put(id, child);
            }
        }
        // Unchecked cast: a wrong T throws ClassCastException where the caller assigns the result.
        return (T) child;
    }
}
