package com.lanmerix.Alexandremp3.Revva;

import android.widget.Toast;

final class Audio519660$19 implements Runnable {
	final Audio519660 audio;

	Audio519660$19(Audio519660 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Only reports the failure. The stored track fields are left as they were.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
