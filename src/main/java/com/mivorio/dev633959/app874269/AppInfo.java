package com.mivorio.dev633959.app874269;

import android.content.Context;

/**
 * The app's name, for texts that name the app when no track does.
 */
public final class AppInfo {
	private AppInfo() {
	}

	/**
	 * The string resource of the app's label, or 0 if the label is no resource.
	 */
	public static int getNameResId(final Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The string of nameResId, or the app's label when nameResId is 0 or -1 (not read yet).
	 */
	public static String getName(final Context context, final int nameResId) {
		if (nameResId != 0 && nameResId != -1) {
			return context.getString(nameResId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
