package com.mivorio.dev633959.app874269;

/**
 * Fills the same fields as TrackInfoReceiver, but without tags. Artist, album, year and comment
 * are empty, and the title and location come from the item.
 */
final class ShowTrackInfoRunnable implements Runnable {
   final AudioItem item;
   final Audio448354 owner;

   ShowTrackInfoRunnable(Audio448354 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio448354.access$5300(this.owner);
      Audio448354.access$5500(this.owner);
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoComment = "";
      this.owner.infoLocation = this.item.location;
      Audio448354.access$5100(this.owner);
      this.owner.refreshInfoDialog = true;
      this.owner.showDialog(2);
   }
}
