/*
 * Collects playback statistics for one video. Static details come from setParams and
 * setFragLength, and a play span is timed between start and end. Buffering stalls are recorded as
 * events, each opened by beginBuffer and closed by endBuffer. toString renders everything
 * collected as one string.
 */
package com.qihoo.qplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PlayerDoctor {

    /**
     * 基础视频信息
     * mTitle 是视频在播放器中的标题
     * mXstm 是视频在播放器中的id
     * mFragList 是视频所有的片段
     * mFragLengthArray 是视频每个片段的播放时长
     * mDuration 是这个视频的总时长
     */
    private String mTitle;
    private String mXstm;
    private List<String> mFragList;
    private int[] mFragLengthArray;
    private long mDuration;

    /**
     * 缓冲事件描述
     */
    class BufferAction {
        long startTime;
        long endTime;
        long position;

        @Override
        public String toString() {
            return "BufferAction [startTime=" + startTime + ", endTime=" + endTime + ", position="
                    + position + "]";
        }
    }

    /**
     * Closed buffering events in the order they ended. The list is never cleared.
     */
    private List<BufferAction> mBufferActionList = new ArrayList<BufferAction>();

    /**
     * The open buffering event, or null when none is open. endBuffer always resets it to null.
     */
    private BufferAction mBufferingAction;

    /**
     * 播放事件描述
     */
    private long mPlayTime;
    private long mStartTime;
    private long mEndTime;

    /**
     * 创建一个播放统计对象
     */
    public PlayerDoctor() {
        // Starts as an empty array so that toString prints [] rather than null before
        // setFragLength is called.
        mFragLengthArray = new int[0];
    }

    /**
     * 设置基础视频信息
     * @param duration 视频总时长
     */
    public void setParams(long duration, String title,
            String xstm, List<String> fragList) {
        this.mDuration = duration;
        this.mTitle = title;
        this.mXstm = xstm;
        this.mFragList = fragList;
    }

    /**
     * 设置片段长度数据
     */
    public void setFragLength(int[] fragLengthArray) {
        this.mFragLengthArray = fragLengthArray;
    }

    /**
     * 开始播放
     */
    public void start() {
        this.mStartTime = System.currentTimeMillis();
    }

    /**
     * 结束播放.
     */
    public void end() {
        this.mEndTime = System.currentTimeMillis();
        // Milliseconds between the last start and this call. For example, start at 1000 and end at
        // 4500 give 3500. If start was never called, mStartTime is 0 and the result equals the
        // current epoch time.
        this.mPlayTime = this.mEndTime - this.mStartTime;
    }

    /**
     * 开始缓冲.
     * @param position 缓冲事件发生的位置
     */
    public void beginBuffer(long position) {
        // A second beginBuffer before endBuffer replaces the open event, and the earlier one is
        // not recorded.
        mBufferingAction = new BufferAction();
        mBufferingAction.position = position;
        mBufferingAction.startTime = System.currentTimeMillis();
    }

    /**
     * 结束缓冲.
     */
    public void endBuffer() {
        if (mBufferingAction != null) {
            mBufferingAction.endTime = System.currentTimeMillis();
            mBufferActionList.add(mBufferingAction);
        }else {
            // endBuffer without a matching beginBuffer still records an event, with zero length
            // and position 0.
            mBufferingAction = new BufferAction();
            mBufferingAction.endTime = mBufferingAction.startTime = System.currentTimeMillis();
            mBufferActionList.add(mBufferingAction);
        }
        mBufferingAction = null;
    }

    @Override
    public String toString() {
        return "PlayerDoctor [mTitle=" + mTitle + ", mXstm=" + mXstm
                + ", mFragList=" + mFragList + ", mFragLengthArray="
                + Arrays.toString(mFragLengthArray) + ", mDuration="
                + mDuration + ", mPlayTime=" + mPlayTime + ", mStartTime="
                + mStartTime + ", mEndTime=" + mEndTime + ", mBufferActionList="
                + mBufferActionList + "]";
    }
}
