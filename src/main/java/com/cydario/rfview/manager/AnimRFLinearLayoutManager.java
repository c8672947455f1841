/*
 * Gives a layout manager that lays items out just as LinearLayoutManager's one-context constructor
 * does and adds no behaviour of its own.
 */
package com.cydario.rfview.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical LinearLayoutManager for AnimRFRecyclerView. It reports nothing to the list, so it
 * works the same under a plain RecyclerView.
 */
public class AnimRFLinearLayoutManager extends LinearLayoutManager {

    public AnimRFLinearLayoutManager(Context context) {
        super(context);
    }
}
