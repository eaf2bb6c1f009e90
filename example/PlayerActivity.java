/*
 * Shows one full-screen video view that plays what the launching intent names, and prints every
 * player and controller callback to standard output. onCreate initialises the SDK, creates the
 * view, and registers this activity as its controller and as its prepared, completion and error
 * listener. It then sets the data source, which the tests expect to start playback on its own.
 * Completion and error both set mFinished, the flag a harness polls to learn that playback is
 * over. The other controller callbacks only print or do nothing.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.qihoo.qplayer.QHPlayerSDK;
import com.qihoo.qplayer.QihooMediaPlayer;
import com.qihoo.qplayer.view.IMediaPlayerController;
import com.qihoo.qplayer.view.IVideoViewController;
import com.qihoo.qplayer.view.QihooVideoView;

/**
 * The library's example: plays the "path" extra, or the "website" and "url" extras through the
 * media service, in a QihooVideoView and prints what it is told.
 */
public class PlayerActivity extends Activity implements IVideoViewController,
		QihooMediaPlayer.OnPreparedListener, QihooMediaPlayer.OnCompletionListener, QihooMediaPlayer.OnErrorListener {

	QihooVideoView mVideoView;
	/**
	 * Written by the player callbacks and read by the loop in PlayerExample; it only ever turns
	 * true, never back.
	 */
	boolean mFinished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the view exists, the same order the view tests use in their setUp.
		QHPlayerSDK.getInstance().init(this, "example-key");
		mVideoView = new QihooVideoView(this);
		setContentView(mVideoView);
		mVideoView.setMediaController(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletetionListener(this);
		mVideoView.setOnErrorListener(this);
		String website = getIntent().getStringExtra("website");
		// A website extra takes precedence: the url extra then names the item for the media
		// service, and any path extra is ignored.
		if (website != null) {
			mVideoView.setDataSource(website, getIntent().getStringExtra("url"));
		} else {
			mVideoView.setDataSource(getIntent().getStringExtra("path"));
		}
	}

	private static void print(String line) {
		System.out.println("player: " + line);
	}

	@Override
	public void onPrepared(QihooMediaPlayer mp) {
		print("prepared, video size " + mp.getVideoWidth() + "x" + mp.getVideoHeight());
	}

	@Override
	public void onCompletion(QihooMediaPlayer mp) {
		print("completed at " + mp.getCurrentPosition() + " ms");
		mFinished = true;
	}

	@Override
	public boolean onError(QihooMediaPlayer mp, int what, int extra) {
		print("error " + what);
		mFinished = true;
		return true;
	}

	@Override
	public void setDuration(int msec) {
		print("duration " + msec + " ms");
	}

	@Override
	public void updatePlayProgress(int progress) {
		print("position " + progress + " ms");
	}

	@Override
	public void updateBuffer(int percent) {
		print("buffered " + percent + "%");
	}

	@Override
	public void onError(int what) {
		print("error " + what);
	}

	@Override
	public void start() {
		print("started");
	}

	@Override
	public void pause() {
		print("paused");
	}

	@Override
	public void show() {
	}

	@Override
	public void hide() {
	}

	@Override
	public void showPrepareView() {
	}

	@Override
	public void hidePrepareView() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void setPlayerData(Object data) {
	}

	@Override
	public void setMediaPlayer(IMediaPlayerController mediaPlayerController) {
	}
}
