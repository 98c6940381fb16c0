package com.mivorio.dev633959.app874269;

final class Audio448371$16 implements StreamMetadataRetriever.ResultListener {
	final Audio448371 owner;
	final AudioItem item;

	Audio448371$16(final Audio448371 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDataReady(final StreamMetadata streamMetadata) {
		Audio448371.access$3300(owner, item, streamMetadata);
	}

	@Override
	public final void onFailure(final String badHtml, final int errorCode) {
		// Only codes -3 and -1 record the returned HTML on the owner. Other failure codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = badHtml;
		}
	}
}
