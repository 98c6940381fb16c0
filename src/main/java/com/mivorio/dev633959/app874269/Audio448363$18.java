package com.mivorio.dev633959.app874269;

// Shows the track info dialog with only the item's own title and description.
final class Audio448363$18 implements Runnable {
	final Audio448363 activity;
	final AudioItem item;

	Audio448363$18(Audio448363 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first. The artist, album, year and shoutcast fields are cleared so
		// no earlier track's details remain.
		activity.removeDialog(3);
		activity.hideTrackInfoButton();
		activity.showTrackInfoLayout();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoButton();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
