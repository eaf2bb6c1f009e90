/*
 * Wraps QMediaPlayer as an IMediaPlayer. The constructor registers the instance as its own
 * listener for seven QMediaPlayer events, and each handler logs the event and passes it to the
 * Callback given by setCallback, or drops it when none is set. A loading flag is raised by seekTo.
 * It is lowered by a 100 percent buffering update or, for paths that start with the file
 * separator, by seek completion. Static counters number each instance and track how many are
 * alive, for the log lines.
 */
package com.qihoo.qplayer;

import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;

class AppMediaPlayer extends QMediaPlayer implements IMediaPlayer,
        QMediaPlayer.OnCompletionListener, QMediaPlayer.OnPreparedListener, QMediaPlayer.OnErrorListener,
        QMediaPlayer.OnBufferingUpdateListener, QMediaPlayer.OnSeekCompleteListener, QMediaPlayer.OnStreamEndListener,
        QMediaPlayer.OnVideoSizeChangedListener {

    /**
     * Receives every forwarded event. It is null until setCallback, and each handler checks for
     * null before calling it.
     */
    private IMediaPlayer.Callback mCallback;
    
    /**
     * ID hands out the next instance id and only grows. INSTANCE_COUNT rises in the constructor
     * and falls in finalize, so it counts instances not yet finalized.
     */
    private static int INSTANCE_COUNT = 0, ID = 0;
    private int id = 0;

    @Override
    protected void finalize() {
        super.finalize();
        INSTANCE_COUNT--;
        Log.i("jy", "AMP (" + id + ") newPlayer finalized, count = " + INSTANCE_COUNT);
    }

    /**
     * Set when a seek is issued and cleared by a full buffer or a local seek completion; isLoading
     * reports it.
     */
    private boolean mIsLoading = false;
    private boolean mIsLocalFile = false;

    /**
     * Registers this object for all seven QMediaPlayer events before any data source is set, so
     * the handlers below receive them and pass them on.
     */
    public AppMediaPlayer() {
        super();
        setOnPreparedListener(this);
        setOnErrorListener(this);
        setOnCompletionListener(this);
        setOnBufferingUpdateListener(this);
        setOnSeekCompleteListener(this);
        setOnStreamEndListener(this);
        setOnVideoSizeChangedListener(this);
        INSTANCE_COUNT++;
        id = ID++;
        Log.i("jy", "AMP (" + id + ") newPlayer created, count = " + INSTANCE_COUNT);
    }

    /**
     * Gives a fresh player with its own id and listener wiring. It carries none of this player's
     * Callback or data source.
     */
    @Override
    public IMediaPlayer newPlayer() {
        return new AppMediaPlayer();
    }

    /**
     * Only logs and calls the inherited prepareAsync.
     */
    @Override
    public void prepareAsyncLocal() throws Exception {
        Log.i("jy", "AMP (" + id + ") preparing");
        prepareAsync();
    }

    /**
     * Example: with a duration of 60000, seekTo(60000) seeks and sets mIsLoading, while
     * seekTo(60001) only reports the error.
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        Log.i("jy", "AMP (" + id + ") seekTo: " + msec);
        // Seeks only when msec is within the duration. Otherwise nothing is thrown: the exception
        // is built just for its logged stack trace, and the Callback gets onError with what
        // ERROR_STREAM and extra 0.
        if (getDuration() >= msec) {
            // Raised before the seek is issued. onSeekComplete (local files only) or a 100 percent
            // onBufferingUpdate lowers it.
            mIsLoading = true;
            super.seekTo(msec);
        } else {
            new IllegalStateException("seekTo " + msec + " > " + getDuration()).printStackTrace();
            if (mCallback != null) {
                mCallback.onError(this, ERROR_STREAM, 0, null);
            }
        }
    }

    @Override
    public void setDataSource(String path) {
        Log.i("jy", "AMP (" + id + ") setDataSource: " + path);
        // Evaluated before the inherited call, so a null path throws NullPointerException here.
        mIsLocalFile = path.startsWith(File.separator);
        super.setDataSource(path);
    }

    /**
     * The holder is dropped, and no surface is passed to the inherited player.
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        // ignored
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return mIsLoading;
    }

    @Override
    public void setCallback(IMediaPlayer.Callback callback) {
        Log.i("jy", "AMP (" + id + ") setCallback " + id + ", callback is null: " + (callback == null));
        mCallback = callback;
    }

    /**
     * For streamed sources the loading flag stays set here, so it waits for a 100 percent
     * buffering update.
     */
    @Override
    public void onSeekComplete(QMediaPlayer mp) {
        Log.i("jy", "AMP (" + id + ") onSeekComplete");
        if (mIsLocalFile) {
            mIsLoading = false;
        }
        if (mCallback != null) {
            mCallback.onSeekComplete((IMediaPlayer) mp);
        }
    }

    /**
     * Only exactly 100 clears the loading flag; lower values keep it. Both percentages are
     * forwarded unchanged.
     */
    @Override
    public void onBufferingUpdate(QMediaPlayer mp, int percent, int framePercent) {
        Log.i("jy", "AMP (" + id + ") onBufferingUpdate:" + percent);
        if (percent == 100) {
            mIsLoading = false;
        }
        if (mCallback != null) {
            mCallback.onBufferingUpdate((IMediaPlayer) mp, percent, framePercent);
        }
    }

    /**
     * Returns the Callback's answer on whether the error was handled, or false when there is no
     * Callback.
     */
    @Override
    public boolean onError(QMediaPlayer mp, int what, int extra, Object extraObj) {
        Log.i("jy", "AMP (" + id + ") onError");
        if (mCallback != null) {
            return mCallback.onError((IMediaPlayer) mp, what, extra, extraObj);
        } else {
            return false;
        }
    }

    @Override
    public void onPrepared(QMediaPlayer mp) {
        Log.i("jy", "AMP (" + id + ") onPrepared");
        if (mCallback != null) {
            mCallback.onPrepared((IMediaPlayer) mp);
        }
    }

    @Override
    public void onCompletion(QMediaPlayer mp) {
        Log.i("jy", "AMP (" + id + ") onCompletion");
        if (mCallback != null) {
            mCallback.onCompletion((IMediaPlayer) mp);
        }
    }

    @Override
    public void onVideoSizeChanged(QMediaPlayer mp, int w, int h) {
        Log.i("jy", "AMP (" + id + ") onVideoSizeChanged");
        if (mCallback != null) {
            mCallback.onVideoSizeChanged((IMediaPlayer) mp, w, h);
        }
    }

    /**
     * The cast makes the call resolve to the inherited QMediaPlayer overload instead of recursing
     * into this one. next must be a QMediaPlayer, such as one from newPlayer, or a
     * ClassCastException is thrown.
     */
    @Override
    public void setNextMediaPlayer(IMediaPlayer next) {
        Log.i("jy", "AMP (" + id + ") setNextMediaPlayer");
        setNextMediaPlayer((QMediaPlayer) next);
    }

    @Override
    public void stop() {
        Log.i("jy", "AMP (" + id + ") stop");
        super.stop();
    }

    @Override
    public void release() {
        Log.i("jy", "AMP (" + id + ") release");
        super.release();
    }

    /**
     * Forwarded as onStreamEnd, a separate event from onCompletion.
     */
    @Override
    public void onStreamEnd(QMediaPlayer mp) {
        Log.i("jy", "AMP (" + id + ") onCompletion");
        if (mCallback != null) {
            mCallback.onStreamEnd((IMediaPlayer) mp);
        }
    }

	@Override
	public void detachSurface() {
		
	}
}
