package com.lanmerix.Alexandremp3.Revva;

final class Audio519660$17 implements TagListener {
	final Audio519660 audio;
	final AudioItem item;

	Audio519660$17(Audio519660 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTagsLoaded(TrackTags tags) {
		// Dialog 3 is closed before dialog 2 opens.
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.trackLocation = this.item.location;
		// Null tags still open dialog 2, with empty title, artist and album.
		if (tags != null) {
			this.audio.trackTitle = tags.title;
			this.audio.trackArtist = tags.artist;
			this.audio.trackAlbum = tags.album;
		} else {
			this.audio.trackTitle = "";
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
		}
		// The comment is always cleared, whatever the tags hold.
		this.audio.trackComment = "";
		this.audio.trackDuration = this.item.duration;
		Audio519660.access$5100(this.audio);
		this.audio.trackInfoLoaded = true;
		Audio519660.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
