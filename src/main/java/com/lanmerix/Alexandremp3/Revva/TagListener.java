/*
 * Callback that receives the tags read for one track.
 */
package com.lanmerix.Alexandremp3.Revva;

interface TagListener {
	void onTagsLoaded(TrackTags tags);
}
