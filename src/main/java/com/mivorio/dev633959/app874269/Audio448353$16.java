package com.mivorio.dev633959.app874269;

// inner class generated to support anonymous inner class
final class Audio448353$16
implements StreamMetadataFetcher.ResultListener {
    final AudioItem val$item;
    final /* synthetic */ Audio448353 this$0;


    Audio448353$16(Audio448353 audio448353, AudioItem audioItem) {
        this.this$0 = audio448353;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // Metadata always goes to the item captured when this listener was created, not to any
        // item selected since.
        this.this$0.updateList(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(String str, int n) {
        // only error codes -1 and -3 are remembered
        switch (n) {
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        this.this$0.lastBadHtml = str;
    }
}
