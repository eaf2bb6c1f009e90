/*
 * Declares what a player UI controller receives: show and hide, start and pause, buffer and
 * progress updates, prepare-view toggling, errors, teardown, data, duration and its media player.
 */
package com.qihoo.qplayer.view;

public interface IVideoViewController {
	// show controller
	public void show();
	
	// hide controller
	public void hide();

	public void start();
	
	public void pause();
	
	/**
	 * 更新播放缓冲
	 * @param percent 缓冲百分比
	 */
	public void updateBuffer(int percent);
	
	public void showPrepareView();
	
	public void hidePrepareView();
	
	public void onError(int what);
	
	public void onDestroy();
	
	public void setPlayerData(Object data);
	
	public void setDuration(int msec);
	
	public void setMediaPlayer(IMediaPlayerController mediaPlayerController);
	
	public void updatePlayProgress(int progress);
}
