package com.mivorio.dev633959.app874269;

// Fills in the looked-up track information and shows the track info dialog.
final class Audio448363$17 implements TrackInfoListener {
	final Audio448363 activity;
	final AudioItem item;

	Audio448363$17(Audio448363 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.hideTrackInfoButton();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// With no lookup result, the fields are emptied so details from a previous track do
			// not remain.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoButton();
		activity.showingTrackInfo = true;
		activity.showTrackInfoLayout();
		activity.showDialog(2);
	}
}
