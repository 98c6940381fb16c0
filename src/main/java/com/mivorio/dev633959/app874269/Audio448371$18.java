package com.mivorio.dev633959.app874269;

final class Audio448371$18 implements Runnable {
	final Audio448371 owner;
	final AudioItem item;

	Audio448371$18(final Audio448371 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
	}

	@Override
	public final void run() {
			// Used when no track info can be fetched. The dialog shows only the item's title and
			// description, with every other field empty.
			owner.removeDialog(3);
			Audio448371.access$5300(owner);
			Audio448371.access$5500(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio448371.access$5100(owner);
			owner.showingTrackInfo = true;
			owner.showDialog(2);
	}
}
