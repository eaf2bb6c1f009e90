package com.qihoo.qplayer;

import android.view.SurfaceHolder;

/**
 * Player contract used by the SDK; LoggingMediaPlayer implements it on top of QMediaPlayer.
 */
public interface IMediaPlayer {
	
	/**
	 * Player events; every method receives the IMediaPlayer that raised it.
	 */
	public static interface Callback {
		public void onSeekComplete(IMediaPlayer mp);

	    /**
	     * Called to update status in buffering a media stream received through
	     * progressive HTTP download. The received buffering percentage
	     * indicates how much of the content has been buffered or played.
	     * For example a buffering update of 80 percent when half the content
	     * has already been played indicates that the next 30 percent of the
	     * content to play has been buffered.
	     *
	     * @param mp      the MediaPlayer the update pertains to
	     * @param percent the percentage (0-100) of the content
	     *                that has been buffered or played thus far
	     * @param videoBytes  理论的视频字节数
	     */
		public void onBufferingUpdate(IMediaPlayer mp, int percent, int videoBytes);
		
		/**
		 * Returns whether the error was handled. LoggingMediaPlayer calls this with what 1, extra
		 * 0 and a null obj when a seek goes past the duration.
		 */
		public boolean onError(IMediaPlayer mp, int what, int extra, Object obj);

	    /**
	     * Called when the media file is ready for playback.
	     *
	     * @param mp the MediaPlayer that is ready for playback
	     */
		public void onPrepared(IMediaPlayer mp);
	    /**
	     * Called when the end of a media source has been reached during playback.
	     *
	     * @param mp the MediaPlayer that reached the end of the file
	     */
		public void onCompletion(IMediaPlayer mp);

	    /**
	     * Called to indicate the video size
	     *
	     * The video size (width and height) could be 0 if there was no video,
	     * no display surface was set, or the value was not determined yet.
	     *
	     * @param mp        the MediaPlayer associated with this callback
	     * @param width     the width of the video
	     * @param height    the height of the video
	     */
		public void onVideoSizeChanged(IMediaPlayer mp, int width, int height);

		/**
	     * Called when the end of a stream has been reached during playback.
	     * @param mp        the MediaPlayer associated with this callback
	     */
		public void onStreamEnd(IMediaPlayer mp);
	}
	
	/**
	 * In LoggingMediaPlayer this returns a new, separately counted instance rather than this one.
	 */
	IMediaPlayer newPlayer();
	
	void setDataSource(String path);
	void prepareAsyncLocal();
	int getDuration();
	void setDisplay(SurfaceHolder sh);
	
	void reset();
	void setNextMediaPlayer(IMediaPlayer next);
	int getVideoWidth();
	int getVideoHeight();
	boolean isPlaying();
	/**
	 * True from a seek until buffering reaches 100 percent, or until the seek completes for a
	 * local source.
	 */
	boolean isLoading();
	/**
	 * Position in milliseconds; values above getDuration are rejected by LoggingMediaPlayer.
	 */
	void seekTo(int position);
	int getCurrentPosition();
	
	void pause();
	void start();
	void stop();
	void release();
	void setCallback(Callback callback);
	void detachSurface();
	
	public void setFastPlayMode(boolean fastPlayMode);
	public boolean getFastPlayMode();
	
	public void setParameter(String key, String value);
	
}
