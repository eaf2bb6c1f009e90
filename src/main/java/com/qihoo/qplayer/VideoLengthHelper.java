/*
 * Measures the total length of a list of video URLs in parallel on a fixed-size thread pool. start
 * submits one task per non-null URL. Each task asks QMediaPlayer.getVideoInfo about its item,
 * reads the length from the first line, reports it with its position and adds it to a running
 * total. The task that brings the pending count to zero reports the total and shuts the pool down,
 * so a helper can run start only once.
 */
package com.qihoo.qplayer;

import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class VideoLengthHelper {

    private ExecutorService threadPool;

    /**
     * Sum of the item lengths reported so far. It is changed only under the helper's lock.
     */
    private int totalDuration;

    /**
     * Set by the first start with a non-empty list and never cleared. A later start with URLs
     * throws, while one with an empty list just returns.
     */
    private boolean isRunning;

    /**
     * Tasks submitted and not yet counted down.
     */
    private int runningCount;

    private OnDurationObtainedListener mListener;

    public interface OnDurationObtainedListener {
        void onDurationObtained(int duration);

        void onItemDurationObtained(int duration, int position);
    }

    public VideoLengthHelper(int max_concurrent) {
    	// max_concurrent bounds how many lookups run at once. A value below 1 makes
    	// newFixedThreadPool throw IllegalArgumentException.
    	threadPool = Executors.newFixedThreadPool(max_concurrent);
        totalDuration = 0;
        isRunning = false;
        runningCount = 0;
    }

    // Synchronized: holds the lock until every task is counted, so that none counts down to 0
    // before.
    public synchronized void start(final List<String> urls, final String userAgent) {

        Log.i("jy", "gm length helper start");
        if (urls == null || urls.size() == 0) {
            return;
        }

        if (isRunning) {
            throw new IllegalStateException("VideoLengthHelper should not use second time");
        } else {
            isRunning = true;
        }

        final int count = urls.size();
        for (int i = 0; i < count; i++) {
            // position is the index in urls. Null entries are skipped, so reported positions can
            // have gaps.
            final int position = i;
            final String itemPath = urls.get(i);
            if (itemPath != null) {
                threadPool.submit(new Runnable() {

                    @Override
                    public void run() {

						Log.e("dddddddddd jy", "getVideoInfo ********");
						String videoInfo = QMediaPlayer.getVideoInfo(itemPath, (userAgent == null ? "" : userAgent));
						Log.e("dddddddddd jy", "getVideoInfo ****** " + " === "
								   + getItemVideoDuration(videoInfo));

						if (videoInfo != null) {
						    int itemDuration = getItemVideoDuration(videoInfo);
						    // Per-item results are reported from pool threads, outside the lock,
						    // and may arrive out of position order.
						    if (mListener != null)
						        mListener.onItemDurationObtained(itemDuration, position);
						    synchronized (VideoLengthHelper.this) {
						        totalDuration += itemDuration;
						    }
						}

						// A task whose thread has been interrupted, as shutdownNow does, stops
						// here without counting down, and onDurationObtained is then not called.
						if (Thread.currentThread().isInterrupted()) {
						    Log.i("jy", "gm length helper isInterrupted");
						    return;
						}

						Log.i("jy", "gm length helper videoLength get total: " + totalDuration);

						synchronized (VideoLengthHelper.this) {
						    runningCount--;
						    // Example: three URLs of 1000, 2000 and 3000 give three item callbacks
						    // in any order, then a single onDurationObtained(6000) from whichever
						    // task finishes last.
						    if (runningCount == 0) {
						        Log.i("jy", "gm length helper all returned: " + totalDuration);
						        if (mListener != null)
						            mListener.onDurationObtained(totalDuration);
						        threadPool.shutdown();
						    }
						}

                    }

                });
                runningCount++;
            }
        }
    }
    /**
     * Reads the first line of the info text as a decimal integer. Null info gives 0, and a first
     * line that isn't an integer makes parseInt throw NumberFormatException.
     */
    private static int getItemVideoDuration(String videoInfo) {
        if (videoInfo != null) {
            String[] item = videoInfo.split("\n");
            if (item != null) {
                return Integer.parseInt(item[0]);
            }
        }
        return 0;
    }

    /**
     * Runs the same lookup on the calling thread with an empty user agent and returns once
     * getVideoInfo returns.
     */
    public static int getDurationSync(String url) {
        String videoInfo;
        videoInfo = QMediaPlayer.getVideoInfo(url, "");
        return getItemVideoDuration(videoInfo);
    }
    
    /**
     * Interrupts the running lookups and drops the queued ones that have not started.
     */
    public void shutdownNow() {
        Log.i("jy", "gm length helper is shut down");
        threadPool.shutdownNow();
    }



    /**
     * onDurationObtained is called once all submitted threads have returned
     */
    public void setOnDurationObtainedListener(OnDurationObtainedListener l) {
        mListener = l;
    }

}
