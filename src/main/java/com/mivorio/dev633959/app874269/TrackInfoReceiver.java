package com.mivorio.dev633959.app874269;

/**
 * Fills the info fields from fetched tags. A null TrackInfo gives empty strings, not nulls. The
 * comment is always cleared, and the title and location come from the item.
 */
final class TrackInfoReceiver implements TrackInfoListener {
   final Audio448354 owner;
   final AudioItem item;

   TrackInfoReceiver(Audio448354 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio448354.access$5300(this.owner);
      this.owner.infoTitle = this.item.title;
      if(info != null) {
         this.owner.infoArtist = info.artist;
         this.owner.infoAlbum = info.album;
         this.owner.infoYear = info.year;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoYear = "";
      }

      this.owner.infoComment = "";
      this.owner.infoLocation = this.item.location;
      Audio448354.access$5100(this.owner);
      this.owner.refreshInfoDialog = true;
      Audio448354.access$5500(this.owner);
      this.owner.showDialog(2);
   }
}
