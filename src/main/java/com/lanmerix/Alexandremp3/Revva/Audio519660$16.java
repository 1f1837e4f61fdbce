package com.lanmerix.Alexandremp3.Revva;

final class Audio519660$16 implements TrackInfoLoader.TrackLoadListener {
	final Audio519660 audio;
	final AudioItem item;

	Audio519660$16(Audio519660 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Hands this item's metadata to the activity through access$3300.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		Audio519660.access$3300(this.audio, this.item, trackInfo);
	}

	@Override
	public final void onStatusChanged(String message, int code) {
		// Only codes -3 and -1 store the message. Other codes keep the previous one.
		if ((-3 == code) || (-1 == code)) {
			this.audio.trackInfoStatus = message;
		}
	}
}
