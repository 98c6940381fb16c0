package com.mivorio.dev633959.app874269;

// inner class generated to support anonymous inner class
final class Audio448353$17
implements TrackInfoListener {
    final AudioItem val$item;
    final /* synthetic */ Audio448353 this$0;


    Audio448353$17(Audio448353 audio448353, AudioItem audioItem) {
        this.this$0 = audio448353;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoRequest();
        // Title and description always come from the captured item, never from the fetched result.
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the info dialog, with artist, album and year blanked so values
        // from an earlier track are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPodcastList();
        this.this$0.showingTrackInfo = true;
        this.this$0.enableRecalculateOnCreateOptions();
        this.this$0.showDialog(2);
    }
}
