/*
 * A single Robolectric test: a DetachingRecyclerView inside a started activity drops its adapter
 * once it is removed from its parent and so detached from the window.
 */
package com.mivorio.dev633959.app874269;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
	@Test
	public void releasesItsAdapterWhenDetachedFromTheWindow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetachingRecyclerView view = new DetachingRecyclerView(activity);
		// Null arguments suffice because only the adapter's presence is checked, never its rows.
		view.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row));
		activity.setContentView(view);
		assertNotNull(view.getAdapter());
		((ViewGroup) view.getParent()).removeView(view);
		assertNull(view.getAdapter());
	}
}
