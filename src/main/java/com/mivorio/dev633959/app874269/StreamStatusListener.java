package com.mivorio.dev633959.app874269;

final class StreamStatusListener
    implements HtmlFetchTask.ResultListener
{

    /**
     * Holds the Audio448370 and the item. A result is passed to showTrackInfo together with that
     * item.
     */
    final Audio448370 activity;
    final AudioItem item;

    StreamStatusListener(Audio448370 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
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
        activity.lastInfoUrl = statusLine;
    }
}
