/*
 * Builds a playlist from a JSON string by passing it to PlaylistData.parse and copying each
 * video's path into urls. Each video's duration goes into durations unless the data is flagged as
 * m3u8. A parse exception, a null result or an empty video list does not propagate: it yields
 * empty lists and a new empty header map, so callers get empty collections in that case.
 */
package com.qihoo.qplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class JsonPlaylist implements Playlist {
	
	private List<String> urls;
	private List<Integer> durations;
	private Map<String, String> headers;

	public JsonPlaylist(String jsonResult) {
		PlaylistData data = null;
		try {
			data = PlaylistData.parse(jsonResult);
		} catch (Exception e) {
			data = null;
			e.printStackTrace();
		}
		
		if (data == null || data.getVideos() == null || data.getVideos().size() <= 0) {
			urls = new ArrayList<String>(0);
			durations = new ArrayList<Integer>(0);
			headers = new HashMap<String, String>();
		} else {
			List<VideoPathItem> videos = data.getVideos();
			int size = videos.size();
			urls = new ArrayList<String>(size);
			durations = new ArrayList<Integer>(size);
			// The parsed header map is shared directly rather than copied.
			headers = data.getHeaders();
			for (int i = 0; i < size; i++) {
				urls.add(videos.get(i).getItemPath());
				//如果是m3u8列表就不需要duration
				if(!data.isM3u8()){
					durations.add(videos.get(i).getItemDuration());
				}
			}
		}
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
			// Copies into the existing list rather than replacing it, so a list already returned
			// by getDurations sees the new values; a null argument leaves durations unchanged.
			this.durations.clear();
			this.durations.addAll(durations);
		}
		
	}

	@Override
	public final Map<String, String> getHeaders() {
		return headers;
	}
}
