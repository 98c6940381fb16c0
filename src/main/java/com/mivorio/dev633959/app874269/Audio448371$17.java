package com.mivorio.dev633959.app874269;

final class Audio448371$17 implements TrackInfoListener {
	final Audio448371 owner;
	final AudioItem item;

	Audio448371$17(final Audio448371 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
				// Dialog 3 is removed first. All trackInfo fields are then set before dialog 2 is
				// shown.
				owner.removeDialog(3);
				Audio448371.access$5300(owner);
				owner.trackInfoTitle = item.title;
				if (trackInfo != null) {
						owner.trackInfoArtist = trackInfo.artist;
						owner.trackInfoAlbum = trackInfo.album;
						owner.trackInfoYear = trackInfo.year;
				} else {
						owner.trackInfoArtist = "";
						owner.trackInfoAlbum = "";
						owner.trackInfoYear = "";
				}
				// Always cleared here, whatever trackInfo holds.
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
				Audio448371.access$5100(owner);
				owner.showingTrackInfo = true;
				Audio448371.access$5500(owner);
				owner.showDialog(2);
	}
}
