package com.lanmerix.Alexandremp3.Revva;

/**
 * Shows dialog 2 with empty tag fields, keeping the item's location and duration.
 */
final class Audio519660$18 implements Runnable {
	final Audio519660 audio;
	final AudioItem item;

	Audio519660$18(Audio519660 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		Audio519660.access$5500(this.audio);
		this.audio.trackLocation = this.item.location;
		this.audio.trackTitle = "";
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackComment = "";
		this.audio.trackDuration = this.item.duration;
		Audio519660.access$5100(this.audio);
		this.audio.trackInfoLoaded = true;
		this.audio.showDialog(2);
	}
}
