/*
 * Builds a video source from JSON parsed by VideoItem. Each item's path becomes a URL and, unless
 * the JSON marks the video as M3U8, its duration in milliseconds becomes a length. A parse failure
 * or an empty item list leaves empty URL and length lists and an empty header map, so the getters
 * never return null.
 */
package com.qihoo.qplayer;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JsonVideoSource implements IVideoSource {

    // 播放信息
    private List<String> mUrlList;
    /**
     * Empty for M3U8 sources. Otherwise it holds one length per URL, in the same order, until
     * updateVideoLength replaces it.
     */
    private List<Integer> mLengthList;
    private Map<String, String> mHeaders;

    public JsonVideoSource(String json) {
        Log.i("jy", json);
        VideoItem vi = null;
        try {
            vi = VideoItem.create(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vi == null || vi.getItems() == null || vi.getItems().size() <= 0) {
            mUrlList = new ArrayList<String>(0);
            mLengthList = new ArrayList<Integer>(0);
            mHeaders = new HashMap<String, String>();
            return;
        }
        List<VideoPathItem> p = vi.getItems();
        int count = p.size();
        mUrlList = new ArrayList<String>(count);
        mLengthList = new ArrayList<Integer>(count);
        mHeaders = vi.getHeader();
        for (int i = 0; i < count; i++) {
            mUrlList.add(p.get(i).getItemPath());
            // Example: two items of 10.5 s and 20 s give lengths [10500, 20000]. With isM3U8 true
            // the list stays empty.
            if (!vi.isM3U8()) {
                mLengthList.add(p.get(i).getItemDuration());
            }
        }
    }

    @Override
    public List<String> getUrls() {
        return mUrlList;
    }

    @Override
    public List<Integer> getVideoLength() {
        return mLengthList;
    }

    @Override
    public Map<String, String> getHeader() {
        return mHeaders;
    }

    @Override
    public void updateVideoLength(List<Integer> length) {
        if (length == null) {
            return;
        }
        // Cleared and refilled in place, so a list already returned by getVideoLength sees the new
        // values.
        mLengthList.clear();
        mLengthList.addAll(length);
    }

}
