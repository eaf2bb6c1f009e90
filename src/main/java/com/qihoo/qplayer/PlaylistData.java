/*
 * Parses a JSON playlist object into a title, total duration, video item list, header map and m3u8
 * flag. Root keys are scanned in whatever order the object yields them, and unknown keys are
 * ignored. Any JSON error, such as a non-object "header" or a non-array "videos", is rethrown as a
 * plain Exception with a fixed message. Fields keep their defaults when their key is absent, so
 * videos stays null without a "videos" key.
 */
package com.qihoo.qplayer;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
final class PlaylistData {
	
	private String title;
	private int duration;
	private List<VideoPathItem> videos;
	private Map<String, String> headers = new HashMap<String, String>();
	private boolean m3u8 = false;

	public final Map<String, String> getHeaders(){
		return headers;
	}
	
	public static PlaylistData parse(String jsonData) throws Exception {
		PlaylistData info = new PlaylistData();
		try {
			JSONObject root = new JSONObject(jsonData);
			Iterator<String> iterRoot = root.keys();
			while (iterRoot.hasNext()) {
				String key = iterRoot.next();
				if ("title".equals(key)) {
					info.title = root.getString(key);
				} else if("duration".equals(key)){
					// Seconds become milliseconds and truncate: 12.3456 gives 12345.
					info.duration = (int)(root.getDouble(key)*1000);
				} else if("header".equals(key)){
					JSONObject headerObj = root.getJSONObject(key);
					Iterator<String> headerObjIt = headerObj.keys();
					while(headerObjIt.hasNext()){
						String name = headerObjIt.next();
						// optString does not throw for a value that is not a string, so an odd
						// header value does not abort parsing.
						String value = headerObj.optString(name);
						info.headers.put(name, value);
					}
				} else if ("videos".equals(key)) {
					List<VideoPathItem> videos = new ArrayList<VideoPathItem>();
					JSONArray videosArray = root.getJSONArray(key);
					int count = videosArray.length();
					for (int i = 0; i < count; i++) {
						// An item without "url" or "duration" is still added, keeping
						// VideoPathItem's defaults for the missing field.
						VideoPathItem video = new VideoPathItem();
						JSONObject videoNode = videosArray.getJSONObject(i);
						Iterator<String> iterVideos = videoNode.keys();
						while(iterVideos.hasNext()) {
							String videoKey = iterVideos.next();
							if ("duration".equals(videoKey)) {
								video.setItemDuration((int)(videoNode.getDouble(videoKey)*1000));
							} else if ("url".equals(videoKey)) {
								video.setItemPath(videoNode.getString(videoKey));
							}
						}
						videos.add(video);
					}
					info.videos = videos;
				} else if("isM3U8".equals(key)){
					// optBoolean yields false instead of throwing when the value cannot be read as
					// a boolean.
					info.m3u8 = root.optBoolean(key);
				}
			}
		} catch (JSONException e) {
			// The original JSONException and its message are not kept.
			throw new Exception("Json解析时出现异常");
		}
		return info;
	}
	
	public List<VideoPathItem> getVideos() {
		return videos;
	}

	public boolean isM3u8() {
		return m3u8;
	}
	
}
