package com.mivorio.dev633959.app874269;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so that no PendingIntent is handed
 * back with an earlier one's extras; the clock seeds the count, so codes of an earlier process are
 * not repeated either.
 */
public final class RequestCodes {
	private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

	private RequestCodes() {
	}

	public static int next() {
		return NEXT.getAndIncrement();
	}
}
