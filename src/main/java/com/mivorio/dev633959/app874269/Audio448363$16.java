package com.mivorio.dev633959.app874269;

// Receives the fetched stream metadata for an audio item.
final class Audio448363$16 implements HtmlFetchTask.ResultListener {
	final Audio448363 activity;
	final AudioItem item;

	Audio448363$16(Audio448363 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata iceCastData) {
		// Hands the metadata to the activity together with the item it was fetched for.
		activity.storeIcyStationDetails(item, iceCastData);
	}

	// Only the statuses -3 and -1 keep the returned html.
	@Override
	public final void onError(String html, int status) {
		if (status != -3 && status != -1)
			return;
		// Replaces any html kept from an earlier error.
		activity.lastBadHtml = html;
	}
}
