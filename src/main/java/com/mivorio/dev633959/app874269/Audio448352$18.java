package com.mivorio.dev633959.app874269;

// inner class generated to support anonymous inner class
final class Audio448352$18
implements Runnable {
    final AudioItem val$item;
    final /* synthetic */ Audio448352 this$0;


    Audio448352$18(Audio448352 audio448352, AudioItem audioItem) {
        this.this$0 = audio448352;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Opens the info dialog with only the item's own title and description; artist, album,
        // year and shoutcast are always cleared, whatever was shown before.
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoRequest();
        this.this$0.enableRecalculateOnCreateOptions();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPodcastList();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
