/*
 * Wraps one URL as a playlist of exactly one entry with no durations and no headers. setDurations
 * later fills durations by copying into the existing list. A shared public filter accepts file
 * names ending in .mp4, .flv or .m3u8.
 */
package com.qihoo.qplayer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SingleUrlPlaylist implements Playlist {

	public static FilenameFilter fileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			// Suffix matching is case-sensitive, so "clip.MP4" is rejected.
			if (name.endsWith(".mp4") || name.endsWith(".flv") || name.endsWith(".m3u8")) {
				return true;
			}
			return false;
		}
	};

	private List<String> urls;
	private List<Integer> durations;
	private Map<String, String> headers;

	public SingleUrlPlaylist(String singleUrl) {
		urls = new ArrayList<String>();
		urls.add(singleUrl);
		durations = new ArrayList<Integer>(0);
		headers = new HashMap<String, String>();
	}

	@Override
	public final List<String> getUrls() {
		return urls;
	}

	@Override
	public final List<Integer> getDurations() {
		return durations;
	}
	
	@Override
	public void setDurations(List<Integer> durations) {
		if (durations == null) {
			return;
		} else {
			this.durations.clear();
			this.durations.addAll(durations);
		}
	}

	@Override
	public final Map<String, String> getHeaders() {
		return headers;
	}

}
