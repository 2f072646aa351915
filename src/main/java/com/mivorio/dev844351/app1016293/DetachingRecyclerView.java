/*
 * A RecyclerView that, once it is detached from its window, swaps its adapter for null with
 * removeAndRecycleExistingViews set to true, so the old adapter no longer backs any of its views.
 */
package com.mivorio.dev844351.app1016293;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The base class finishes its own detach before the adapter is dropped.
        super.onDetachedFromWindow();
        // Ditch the adapter as soon as we get detached
        swapAdapter(null, true);
    }
}
