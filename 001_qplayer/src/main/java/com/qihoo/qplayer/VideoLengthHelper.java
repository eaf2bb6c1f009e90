package com.qihoo.qplayer;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Submits one task per non-null url to a fixed pool; an instance can run only once.
 */
final class VideoLengthHelper {

	public interface LengthListener {
	}

	private ExecutorService executor;
	private int submittedCount;
	private int completedCount;
	private boolean started;
	private LengthListener listener;

	/**
	 * @param nThreads
	 *            并行线程数
	 */
	public VideoLengthHelper(int nThreads) {
		executor = Executors.newFixedThreadPool(nThreads);
		completedCount = 0;
		started = false;
		submittedCount = 0;
	}

	/**
	 * 获取videoUrlList中的每个片的时长
	 */
	public void probeLengths(List<String> videoUrlList, String xstm) {
		// Returns before started is set, so a later call with a real list still runs.
		if (videoUrlList == null || videoUrlList.size() == 0) {
			return;
		}
		if (started) {
			// A second call with a non-empty list always lands here.
			throw new IllegalStateException("VideoLengthHelper should not use second time");
		}

		started = true;

		for (int i = 0, size = videoUrlList.size(); i < size; i++) {
			final int index = i;
			final String videoUrl = videoUrlList.get(i);
			if (videoUrl != null) {
				executor.submit(new Runnable() {
					@Override
					public void run() {
					}
				});
				// Counts only non-null urls: [a, null, b] gives 2.
				submittedCount++;
			}
		}
	}

	public void shutdown() {
		// shutdownNow interrupts running tasks and drops queued ones; the pool cannot be reused
		// afterwards.
		executor.shutdownNow();
	}

	public void setListener(LengthListener listener) {
		this.listener = listener;
	}
}
