package com.mivorio.dev633959.app874269;

/**
 * Passes fetched stream info for one item to the host, and keeps the HTML for two error codes.
 */
final class AudioItemListener implements HtmlFetchTask.ResultListener {
    final AudioItem item;
    final Audio448367 audio;
    AudioItemListener(Audio448367 host, AudioItem item) {
        audio = host;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorID) {
        // Only these error codes keep the response
        if (errorID == -3 || errorID == -1) {
            audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(StreamMetadata info) {
        // Every result is forwarded, including a null one.
        audio.setItemStreamInfo(item, info);
    }
}
