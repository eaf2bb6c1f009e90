package com.qihoo.qplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records playback timing: total play time and each buffering interval, dumped as text by
 * describe.
 */
final class PlayerDoctor {
	
	final class BufferAction {
		long position; // not used at moment
		long startTime;
		long endTime;
	}
	
	private String title;
	private String tag;
	private List<String> fragList; // 片列表
	private int[] fragLengths = {}; // 片播放时长列表
	
	private long duration;
	private long playTime;
	private long startTime;
	private long endTime;
	private List<BufferAction> bufferActions = new ArrayList<BufferAction>();
	private BufferAction currentAction;
	
	/**
	 * Calling again before endBuffering discards the action still open.
	 */
	public void beginBuffering(long msec) {
		currentAction = new BufferAction();
		currentAction.position = msec;
		currentAction.startTime = System.currentTimeMillis();
	}
	
	/**
	 * currentAction is never cleared, so a second call without beginBuffering adds the same object
	 * again with a later end time.
	 */
	public void endBuffering() {
		if (currentAction != null) {
			currentAction.endTime = System.currentTimeMillis();
			bufferActions.add(currentAction);
			
		} else {
			// Without a prior beginBuffering, a zero-length action at the current time is
			// recorded.
			currentAction = new BufferAction();
			currentAction.startTime = currentAction.endTime = System.currentTimeMillis();
			bufferActions.add(currentAction);
		}
	}

	public String describe() {
		// BufferAction has no toString, so list entries print as object identities.
		return "PlayerDoctor [mTitle=" + title + ", mXstm=" + tag + ", mFragList=" + fragList
				+ ", mFragLengthArray=" + Arrays.toString(fragLengths) + ", mDuration=" + duration
				+ ", mPlayTime=" + playTime + ", mStartTime=" + startTime + ", mEndTime="
				+ endTime + ", mBufferActionList=" + bufferActions + "]";
	}

	public void startTimer() {
		startTime = System.currentTimeMillis();
	}

	public void stopTimer() {
		endTime = System.currentTimeMillis();
		// Wall-clock milliseconds: start 1000 and stop 4500 give playTime 3500.
		playTime = endTime - startTime;
	}
}
