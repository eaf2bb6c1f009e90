/*
 * Declares the playback operations a view controller needs from a player: start, seek, pause,
 * position, duration, stop, reset and seek completion.
 */
package com.qihoo.qplayer.view;

import com.qihoo.qplayer.QihooMediaPlayer;

public interface IMediaPlayerController {
	public void start();

	public void seekTo(int position);

	public void controllablePause();

	public int getCurrentPosition();

	public int getDuration();

	public void stop();

	public void reset();
	
	public void setOnSeekCompleteListener(QihooMediaPlayer.OnSeekCompleteListener onSeekCompleteListener);

}
