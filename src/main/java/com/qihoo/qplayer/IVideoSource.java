/*
 * Supplies a video's URL list, per-item lengths and request headers; the lengths can be replaced.
 */
package com.qihoo.qplayer;

import java.util.List;
import java.util.Map;

interface IVideoSource {

    List<Integer> getVideoLength();

    Map<String, String> getHeader();

    List<String> getUrls();

    void updateVideoLength(List<Integer> length);
}
