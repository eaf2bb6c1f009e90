/*
 * Declares the playlist contract that both the JSON and single-URL playlists implement, with
 * headers to send alongside the URLs.
 */
package com.qihoo.qplayer;

import java.util.List;
import java.util.Map;

/**
 * 统一播放列表的概念，可能的数据源包括：
 * 1.单一url
 * 2.json列表
 */
interface Playlist {
	/**
	 * 单一url也应返回包含一个元素，的list
	 * json可能返回任意size的list
	 */
	List<String> getUrls();
	/**
	 * 毫秒数组，顺序和urls保持一致
	 */
	List<Integer> getDurations();
	
	/**
	 * 用于设置片时间信息
	 */
	void setDurations(List<Integer> durations);
	
	Map<String, String> getHeaders();
	
}
