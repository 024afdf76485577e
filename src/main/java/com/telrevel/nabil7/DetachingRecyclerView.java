/*
 * A RecyclerView that drops its adapter whenever it leaves the window; all three constructors just
 * pass their arguments to RecyclerView.
 */
package com.telrevel.nabil7;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach, swapping in a null adapter and removing and recycling
        // existing item views, so no adapter stays attached.
        swapAdapter(null, true);
    }

}
