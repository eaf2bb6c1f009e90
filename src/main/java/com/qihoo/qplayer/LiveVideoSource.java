/*
 * Gives a one-entry or empty URL list, no lengths and an empty header map, all fixed at
 * construction. Only the URL list's content depends on the argument.
 */
package com.qihoo.qplayer;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注意：这个类针对直播地址，视频url无法获取视频时长，所以列表为空
 *
 */
class LiveVideoSource implements IVideoSource {

    private List<String> mUrlList;
    private List<Integer> mLengthList;
    private Map<String, String> mHeaders;

    // 如果传入的url为null或空，则创建对应的空列表
    public LiveVideoSource(String url) {
        if (!TextUtils.isEmpty(url)) {
            mUrlList = new ArrayList<String>();
            mUrlList.add(url);
        } else {
            mUrlList = new ArrayList<String>(0);
        }
        mLengthList = new ArrayList<Integer>(0);
        mHeaders = new HashMap<String, String>();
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

    /**
     * Ignores its argument, so getVideoLength stays empty however often lengths are pushed.
     */
    @Override
    public void updateVideoLength(List<Integer> length) {
    }
}
