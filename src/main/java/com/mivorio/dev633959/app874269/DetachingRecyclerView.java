package com.mivorio.dev633959.app874269;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Clears the adapter when detached from window.
 * The RecyclerView unregisters its AdapterDataObserver, helping prevent memory leaks due to caching adapters.
 */
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Passing true also recycles the current views. The adapter must be set again if the view
		// is reattached.
		swapAdapter(null, true);
	}
}
