package com.mivorio.dev633959.app874269;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: it plays the launcher's part. It finds the app's MAIN/LAUNCHER screens through the
 * PackageManager, starts each one (or only the one -Dscreen= names, e.g. -Dscreen=Audio448352) with
 * ScreenHost standing in for the device, and prints its title and the rows of its track list.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String only = System.getProperty("screen");
		try (ScreenHost host = new ScreenHost()) {
			for (String screen : host.launcherScreens()) {
				if (only != null && !screen.endsWith("." + only)) {
					continue;
				}
				Activity activity = host.launch(screen).get();
				System.out.println(((AppCompatActivity) activity).getSupportActionBar().getTitle());
				for (String row : ScreenHost.rows(activity)) {
					System.out.println("    " + row);
				}
			}
		}
	}
}
