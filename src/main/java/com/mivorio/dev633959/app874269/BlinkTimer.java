package com.mivorio.dev633959.app874269;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; the screens blink the current
 * time with it while playback is paused.
 */
public class BlinkTimer {
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable repeater;

	public BlinkTimer(final Runnable tick) {
		repeater = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		};
	}

	/**
	 * Starts the ticks anew; a running cycle is replaced, not doubled.
	 */
	public void start() {
		handler.removeCallbacks(repeater);
		handler.postDelayed(repeater, PERIOD_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(repeater);
	}
}
