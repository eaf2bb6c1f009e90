/*
 * Adapts QMediaPlayer to IMediaPlayer by registering itself as each of its seven listeners in the
 * constructor and forwarding every event to one optional Callback; events arriving while no
 * callback is set are dropped. It also keeps a loading flag. seekTo sets the flag. It is cleared
 * when buffering reaches 100 percent, or, for sources whose path starts with the file separator,
 * when a seek completes. Static counters track live instances and give each player a sequential
 * id.
 */
package com.qihoo.qplayer;

import android.view.SurfaceHolder;

import java.io.File;

final class LoggingMediaPlayer extends QMediaPlayer implements IMediaPlayer, QMediaPlayer.OnBufferingUpdateListener, QMediaPlayer.OnCompletionListener, QMediaPlayer.OnErrorListener, QMediaPlayer.OnPreparedListener, QMediaPlayer.OnSeekCompleteListener, QMediaPlayer.OnStreamEndListener, QMediaPlayer.OnVideoSizeChangedListener {
	
	/**
	 * Incremented in each constructor and decremented in finalize, so it counts players not yet
	 * finalized.
	 */
	private static int instanceCount = 0;
	/**
	 * Never decremented; each new player takes its current value as playerId, so ids run 0, 1, 2
	 * in creation order.
	 */
	private static int createdCount = 0;
	private int playerId = 0;
	private boolean loading = false;
	private boolean localSource = false;
	private IMediaPlayer.Callback callback;
	
	public LoggingMediaPlayer() {
		setOnPreparedListener(this);
		setOnErrorListener(this);
		setOnCompletionListener(this);
		setOnBufferingUpdateListener(this);
		setOnSeekCompleteListener(this);
		setOnStreamEndListener(this);
		setOnVideoSizeChangedListener(this);
		
		instanceCount++;
		playerId = createdCount++;
	}
	
	@Override
	protected void finalize() {
		super.finalize();
		instanceCount--;
	}

	@Override
	public final IMediaPlayer newPlayer() {
		// Each call builds a fresh player with the next id and its own listener wiring; the
		// current callback is not carried over.
		return new LoggingMediaPlayer();
	}

	@Override
	public final void prepareAsyncLocal() {
		prepareAsync();
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		// do nothing
	}

	@Override
	public final void seekTo(int msec) {
		// A position equal to the duration is accepted; a larger one skips the seek and reports
		// error ERROR_STREAM instead.
		if (getDuration() >= msec) {
			loading = true;
			super.seekTo(msec);
		} else {
			new IllegalStateException("seekTo " + msec + " > " + getDuration()).printStackTrace();
			if (callback != null) {
				callback.onError(this, ERROR_STREAM, 0, null);
			}
		}
	}

	@Override
	public final void setDataSource(String path) {
		// An absolute path such as "/sdcard/a.mp4" marks a local source; a URL does not; a null
		// path throws NullPointerException before reaching the superclass.
		localSource = path.startsWith(File.separator);
		super.setDataSource(path);
	}

	@Override
	public final boolean isLoading() {
		return loading;
	}

	@Override
	public final boolean isPlaying() {
		return false;
	}
	
	@Override
	public final void setCallback(IMediaPlayer.Callback callback) {
		this.callback = callback;
	}

	@Override
	public void detachSurface() {
		// Do nothing
	}

	@Override
	public final void onSeekComplete(QMediaPlayer mp) {
		// Network sources stay loading after a seek until a buffering update reports 100.
		if (localSource) {
			loading = false;
		}
		if (callback != null) {
			callback.onSeekComplete((IMediaPlayer) mp);
		}
	}

	@Override
	public final void onBufferingUpdate(QMediaPlayer mp, int percent, int videoBytes) {
		if (percent == 100) {
			loading = false;
		}
		if (callback != null) {
			callback.onBufferingUpdate((IMediaPlayer) mp, percent, videoBytes);
		}
	}
	
	@Override
	public final boolean onError(QMediaPlayer mp, int what, int extra, Object obj) {
		if (callback != null) {
			// The callback's return value decides whether the error counts as handled; without a
			// callback false is returned.
			return callback.onError((IMediaPlayer) mp, what, extra, obj);
		}
		return false;
	}
	
	@Override
	public final void onPrepared(QMediaPlayer mp) {
		if (callback != null) {
			callback.onPrepared((IMediaPlayer) mp);
		}
	}
	
	@Override
	public final void onCompletion(QMediaPlayer mp) {
		if (callback != null) {
			callback.onCompletion((IMediaPlayer) mp);
		}
	}
	
	@Override
	public final void onVideoSizeChanged(QMediaPlayer mp, int width, int height) {
		if (callback != null) {
			callback.onVideoSizeChanged((IMediaPlayer) mp, width, height);
		}
	}
	
	@Override
	public final void setNextMediaPlayer(IMediaPlayer next) {
		// The cast requires a QMediaPlayer, such as a player from newPlayer; any other
		// IMediaPlayer throws ClassCastException.
		super.setNextMediaPlayer((QMediaPlayer)next);
	}
	
	@Override
	public final void stop() {
		super.stop();
	}
	
	@Override
	public final void release() {
		super.release();
	}


	@Override
	public void onStreamEnd(QMediaPlayer mp) {
		if (callback != null) {
			callback.onStreamEnd((IMediaPlayer) mp);
		}
	}
}
