/*
 * A mutable pair holding one entry's duration and path, with final accessors and no validation.
 */
package com.qihoo.qplayer;

/**
 * One playlist entry; PlaylistData stores duration in milliseconds, and url may be null.
 */
final class VideoPathItem {
	private int duration;
	private String url;
	
	public final int getItemDuration() {
		return duration;
	}
	
	public final void setItemDuration(int duration) {
		this.duration = duration;
	}
	
	public final String getItemPath() {
		return url;
	}
	
	public final void setItemPath(String url) {
		this.url = url;
	}
}
