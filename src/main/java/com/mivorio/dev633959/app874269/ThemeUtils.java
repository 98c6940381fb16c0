package com.mivorio.dev633959.app874269;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours of the music controls, taken from a theme such as the one {@code R.attr.toolbar_theme}
 * names.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource id a theme attribute refers to, or 0 if the theme does not set it.
	 */
	public static int getThemeResId(final Context context, final int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(final Context context, final int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The primary text colour of a themed context, white if its theme has none.
	 */
	public static int getTextColor(final Context themed) {
		int color = resolveColor(themed, android.R.attr.textColorPrimary);
		return color != 0 ? color : Color.WHITE;
	}

	/**
	 * The secondary text colour of a themed context; without one, the given colour at half alpha.
	 */
	public static int getSecondaryColor(final Context themed, final int color) {
		int secondary = resolveColor(themed, android.R.attr.textColorSecondary);
		return secondary != 0 ? secondary : (color & 0x00ffffff) | 0x80000000;
	}

	/**
	 * The colour a theme attribute gives (the default colour of a colour list), or 0 if the theme
	 * does not set it.
	 */
	public static int resolveColor(final Context context, final int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
	}
}
