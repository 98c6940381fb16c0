package com.mivorio.dev633959.app874269;

/**
 * Receives the tags read by an AssetInfoTask or a RemoteInfoLoader, on the UI thread; info is null
 * when the file's tags could not be read.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
