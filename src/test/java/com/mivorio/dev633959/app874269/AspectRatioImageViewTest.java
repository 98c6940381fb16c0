/*
 * Robolectric tests of how AspectRatioImageView measures itself: with fitDimension set, the free
 * side follows the drawable's 2:1 ratio from the side the spec fixes, and with a parentId no
 * ancestor carries, the view keeps the size its specs give.
 */
package com.mivorio.dev633959.app874269;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * Builds the view with only fitDimension set and a 200 by 100 shape drawable, so the height is
	 * half the width, then measures it.
	 */
	private static AspectRatioImageView measure(String fit, int widthSpec, int heightSpec) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.fitDimension, fit).build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		view.measure(widthSpec, heightSpec);
		return view;
	}

	@Test
	public void fitsHeightToWidthAndWidthToHeightByTheDrawableRatio() {
		// Width fixed at 300: height becomes 300 × 100 / 200 = 150, inside the 1000 bound.
		AspectRatioImageView byWidth = measure("width",
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, byWidth.getMeasuredWidth());
		assertEquals(150, byWidth.getMeasuredHeight());

		// Height fixed at 120: width becomes 120 × 200 / 100 = 240.
		AspectRatioImageView byHeight = measure("height",
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
		assertEquals(240, byHeight.getMeasuredWidth());
		assertEquals(120, byHeight.getMeasuredHeight());

		// With both sides named and both exact at 300, the result fits height to width: 300 by
		// 150.
		AspectRatioImageView both = measure("width|height",
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void keepsItsSizeWhenNoAncestorHasTheGivenId() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The view is the activity's content view, so no ancestor has that id, and widthRatio 0.5
		// leaves the exact 300 by 150 unchanged.
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.parentId, "@id/audio_playback_notification").addAttribute(R.attr.widthRatio, "0.5").build());
		activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
