/*
 * Defines the player contract the package works against: making a sibling player, setting a path
 * and preparing it, playback and seek control, size and position queries, and chaining a next
 * player. All events are delivered through one Callback. AppMediaPlayer implements it over
 * QMediaPlayer.
 */
package com.qihoo.qplayer;

import android.view.SurfaceHolder;

import java.io.IOException;

public interface IMediaPlayer {

    /**
     * The single receiver for every player event. The boolean from onError tells the player
     * whether the error was handled.
     */
    public interface Callback {
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height);

        public void onCompletion(IMediaPlayer mp);

        public void onPrepared(IMediaPlayer mp);

        public boolean onError(IMediaPlayer mp, int what, int extra, Object extraObj);

        public void onBufferingUpdate(IMediaPlayer mp, int percent, int framePercent);

        public void onSeekComplete(IMediaPlayer mp);

        public boolean onInfo(IMediaPlayer mp, int what, int extra);

        public void onStreamEnd(IMediaPlayer mp);
    }

    IMediaPlayer newPlayer();


    void setDataSource(String path) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException;

    void prepareAsyncLocal() throws Exception;

    int getDuration();

    void setDisplay(SurfaceHolder sh);

    void reset();

    /**
     * In AppMediaPlayer, next must also be a QMediaPlayer.
     */
    void setNextMediaPlayer(IMediaPlayer next);

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    boolean isLoading();

    void seekTo(int msec) throws Exception;

    int getCurrentPosition();

    void pause();

    void start();

    void stop();

    void release();

    void setCallback(Callback callback);

    boolean getFastPlayMode();

    void setFastPlayMode(boolean playmode);

    void setParameter(String key, String value);

	void detachSurface();
}
