package com.mivorio.dev633959.app874269;

// Referenced classes of package com.mivorio.dev633959.app874269:
//            HtmlFetchTask, StreamMetadata, Audio448370, AudioItem

final class Audio448370$16
    implements HtmlFetchTask.ResultListener
{

    /**
     * Holds the Audio448370 and the item. A result is passed to showTrackInfo together with that
     * item.
     */
    final Audio448370 this$0;
    final AudioItem val$item;

    Audio448370$16(Audio448370 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        this$0.showTrackInfo(val$item, metadata);
    }

    @Override
    public final void onError(String statusLine, int statusCode)
    {
        // Only status codes -3 and -1 store statusLine in lastInfoUrl. Any other code returns with
        // no change.
        switch (statusCode)
        {
        case -3: 
        case -1: 
            break;

        default:
            return;
        }
        this$0.lastInfoUrl = statusLine;
    }
}
