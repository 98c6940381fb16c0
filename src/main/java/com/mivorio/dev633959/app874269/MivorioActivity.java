package com.mivorio.dev633959.app874269;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: lays out the screen through {@link #setContentView()}, installs its
 * toolbar and Up arrow, and calls the hooks each screen fills in.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/**
	 * The app's UI style, the only one this build has.
	 */
	private static final String UI_STYLE = "material";

	/**
	 * Tells a screen whether its Up arrow leads anywhere: its UI style is the app's, and one of its
	 * parent classes exists in this build.
	 */
	public static class ParentChecker {
		public boolean isParentReachable(final MivorioActivity activity, final String uiStyle) {
			return UI_STYLE.equals(uiStyle) && activity.findParentClass() != null;
		}
	}

	/**
	 * Sets the screen's layout; called from onCreate before the toolbar is looked up.
	 */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/**
	 * Class names of the screens Up leads to, fully qualified or relative to the package; the
	 * first that exists is taken.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once the screen's onCreate has returned, so that its views exist. -1 stands for an
	 * unknown colour: no palette is taken from the toolbar here, so both are always -1.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTextColor);

	/**
	 * Called once per creation, after the first layout; screens load their ad here.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar(findViewById(R.id.toolbar));
		}
		if (isParentReachable() && getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(final int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	/**
	 * Ends the screen's onCreateOptionsMenu once it has inflated its items; handled is false when
	 * the screen leaves the menu open to common items, of which there are none. Returns true so
	 * that the menu shows.
	 */
	public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean handled) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		Class<?> parent = findParentClass();
		if (parent == null) {
			onBackPressed();
		} else {
			startActivity(new Intent(this, parent)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
		}
		return true;
	}

	/**
	 * The first activity class named by getParentClassNamesArray() that exists, or null.
	 */
	private Class<?> findParentClass() {
		for (String name : getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name.indexOf('.') < 0 ? getPackageName() + "." + name : name);
				if (Activity.class.isAssignableFrom(parent)) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// Not in this build: try the next name.
			}
		}
		return null;
	}
}
