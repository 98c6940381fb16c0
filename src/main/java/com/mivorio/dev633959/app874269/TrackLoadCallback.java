package com.mivorio.dev633959.app874269;

/**
 * Binds a TrackLoader listener to one owner and item, so each result is handed back together with
 * the item it was requested for.
 */
final class TrackLoadCallback implements TrackLoader.Listener {
   final Audio448354 owner;
   final AudioItem item;

   TrackLoadCallback(Audio448354 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 keep their message.
      if(code != -3 && code != -1) {
         return;
      }

      this.owner.statusMessage = message;
   }

   @Override
   public final void onLoaded(TrackLoadResult result) {
      Audio448354.access$3300(this.owner, this.item, result);
   }
}
