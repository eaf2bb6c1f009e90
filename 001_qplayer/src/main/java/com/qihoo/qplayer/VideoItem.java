package com.qihoo.qplayer;

/**
 * One playlist entry; PlaylistData stores duration in milliseconds, and url may be null.
 */
final class VideoItem {
	private int duration;
	private String url;
	
	public final int getDuration() {
		return duration;
	}
	
	public final void setDuration(int duration) {
		this.duration = duration;
	}
	
	public final String getUrl() {
		return url;
	}
	
	public final void setUrl(String url) {
		this.url = url;
	}
}
