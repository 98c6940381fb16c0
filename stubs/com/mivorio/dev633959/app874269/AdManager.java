package com.mivorio.dev633959.app874269;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it places no ad and leaves the screens'
 * ad container empty.
 */
public final class AdManager {
	private AdManager() {
	}

	/**
	 * Would load a content ad into container (which may be null); places none.
	 */
	public static void loadContentAd(final Activity activity, final LinearLayout container) {
	}

	/**
	 * Would let the next loadContentAd load again; there is nothing to reset.
	 */
	public static void reset() {
	}
}
