/*
 * Parses a JSON description of a video into a title, a total duration, request headers, a list of
 * path items and an M3U8 flag. create walks the top-level keys in the order the JSON gives them
 * and ignores unknown keys. Durations given in seconds are stored as whole milliseconds. Any
 * JSONException becomes a plain Exception, so malformed input yields no item at all.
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
class VideoItem {
    private String title;

    private int duration;
    /**
     * Starts empty rather than null, so getHeader returns a map even when the JSON has no header
     * key.
     */
    private Map<String, String> header = new HashMap<String, String>();
    /**
     * Stays null when the JSON has no videos key; JsonVideoSource treats that the same as an empty
     * list.
     */
    private List<VideoPathItem> items;

    private boolean isM3U8 = false;

    public Map<String, String> getHeader() {
        return header;
    }

    public static VideoItem create(String content) throws Exception {
        VideoItem videoItem = new VideoItem();
        try {
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject != null) {
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if ("title".equals(key)) {
                        videoItem.setTitle(jsonObject.getString(key));
                    } else if ("duration".equals(key)) {
                        // Example: 12.5 seconds becomes 12500. The cast truncates, so 0.0019
                        // seconds becomes 1.
                        videoItem.setDuration((int)(jsonObject.getDouble(key) * 1000));
                    } else if ("header".equals(key)) {
                        JSONObject headerJSONObject = jsonObject.getJSONObject(key);
                        Iterator<String> iter = headerJSONObject.keys();
                        while (iter.hasNext()) {
                            String header = iter.next();
                            // Read with optString, so a non-string value such as the number 5 is
                            // stored as its text "5".
                            videoItem.header.put(header, headerJSONObject.optString(header));
                        }
                    } else if ("videos".equals(key)) {
                        List<VideoPathItem> videos = new ArrayList<VideoPathItem>();
                        JSONArray jsonArray = jsonObject.getJSONArray(key);
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            VideoPathItem item = new VideoPathItem();
                            JSONObject object = jsonArray.getJSONObject(i);
                            // Keys other than duration and url inside a video entry are ignored.
                            Iterator<String> iterator2 = object.keys();
                            while (iterator2.hasNext()) {
                                String key2 = iterator2.next();
                                if ("duration".equals(key2)) {
                                    // Same seconds-to-milliseconds conversion and truncation as
                                    // the top-level duration.
                                    item.setItemDuration((int) (object.getDouble(key2) * 1000));
                                } else if ("url".equals(key2)) {
                                    item.setItemPath(object.getString(key2));
                                }
                            }
                            videos.add(item);
                        }
                        videoItem.setItems(videos);
                    } else if ("isM3U8".equals(key)) {
                        // Read with optBoolean, so a value that can't be taken as a boolean leaves
                        // the flag false instead of throwing.
                        videoItem.isM3U8 = jsonObject.optBoolean(key);
                    }
                }
                return videoItem;
            }

        } catch (JSONException e) {
            // The cause is not attached, so the caller gets only this fixed message.
            throw new Exception("Json解析时出现异常");
        }
        return videoItem;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<VideoPathItem> getItems() {
        return items;
    }

    public void setItems(List<VideoPathItem> items) {
        this.items = items;
    }

    public boolean isM3U8() {
        return isM3U8;
    }
}
