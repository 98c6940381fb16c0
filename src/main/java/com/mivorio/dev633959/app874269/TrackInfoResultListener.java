package com.mivorio.dev633959.app874269;

// Referenced classes of package com.mivorio.dev633959.app874269:
//            Audio448356, HtmlFetchTask, AudioItem, StreamMetadata

final class TrackInfoResultListener
    implements HtmlFetchTask.ResultListener
{

    final Audio448356 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio448356 audio448356, AudioItem audioitem)
    {
        owner = audio448356;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata)
    {
        Audio448356.showTrackInfoDialog(owner, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the returned text in owner.lastBadHtml. All other
        // codes are ignored.
        switch (i)
            {
            default:
                return;

            case -3: 
            case -1: 
                owner.lastBadHtml = s;
                return;
            }
    }
}
