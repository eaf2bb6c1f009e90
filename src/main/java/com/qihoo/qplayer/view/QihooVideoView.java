/*
 * Displays video from a QihooMediaPlayer that is created as soon as the view is constructed. The
 * player's callbacks are forwarded to an optional IVideoViewController and to listeners registered
 * by callers. The view sizes itself by fitting the video's aspect ratio inside a landscape
 * bounding box. Seeks are serialized: only one is in flight at a time, and the latest request made
 * during it is kept as pending. When the surface is recreated, the view resumes paused playback or
 * recovers from an error, and after each prepare it seeks back to any position saved by backup().
 */
package com.qihoo.qplayer.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.qihoo.qplayer.QihooMediaPlayer;
import com.qihoo.qplayer.QihooMediaPlayer.OnBufferingUpdateListener;
import com.qihoo.qplayer.QihooMediaPlayer.OnCompletionListener;
import com.qihoo.qplayer.QihooMediaPlayer.OnErrorListener;
import com.qihoo.qplayer.QihooMediaPlayer.OnGetTimeListener;
import com.qihoo.qplayer.QihooMediaPlayer.OnPositionChangeListener;
import com.qihoo.qplayer.QihooMediaPlayer.OnPreparedListener;
import com.qihoo.qplayer.QihooMediaPlayer.OnSeekCompleteListener;
import com.qihoo.qplayer.QihooMediaPlayer.OnVideoSizeChangedListener;
import com.qihoo.qplayer.QihooMediaPlayer.States;

import java.util.ArrayList;

public class QihooVideoView extends SurfaceView implements IMediaPlayerController {

	private static final String TAG = "QihooVideoView";
	
	private QihooMediaPlayer mMediaPlayer;
	private IVideoViewController mPlayerControllerView;
	/**
	 * Last position reported by the player; backup() copies it.
	 */
	private int mCurrentPosition = 0;
	/**
	 * Target of a seek requested while another seek is running; -1 means none is pending.
	 */
	private int mSeekProgress = -1;
	/**
	 * True from the moment a seek is issued until its completion callback finds nothing pending.
	 */
	private boolean mIsSeeking = false;
	/**
	 * Bounding box for measureVideo; the width is always the larger of the two given dimensions.
	 */
	private int mInitWidth;
	private int mInitHeight;
	/**
	 * Reported by onMeasure; these stay 0 until measureVideo runs.
	 */
	private int mWidth, mHeight;
	private int mVideoWidth, mVideoHeight;
	/**
	 * When true, a recreated surface does not auto-resume paused playback.
	 */
	private boolean is3G = false;
	/**
	 * Position that onPrepared seeks to when it is positive; each setDataSource clears it.
	 */
	private int mBackupPosition;
	
	public QihooVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView(context);
	}

	public QihooVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVideoView(context);
	}
	
	/**
	 * Only this constructor seeds the bounding box from the display size. With the other
	 * constructors, the view measures 0x0 until initVideoWidAndHeight is called.
	 */
	public QihooVideoView(Context context) {
		super(context);
		initVideoView(context);
		initVideoWidAndHeight(context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels);
	}

	private void initVideoView(Context context) {
		// RGB_565 matches the surface format that openVideo sets on the player.
		getHolder().setFormat(PixelFormat.RGB_565);
		getHolder().addCallback(mCallback);
		openVideo();
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	/**
	 * Any previous controller is hidden before it is replaced, and the new controller is given
	 * this view as its player.
	 */
	public void setMediaController(IVideoViewController controller) {
		if (mPlayerControllerView != null) { 
			mPlayerControllerView.hide();
		}
		mPlayerControllerView = controller;
		mPlayerControllerView.setMediaPlayer(this);
	}

	/**
	 * Seek state and the backup position are cleared so the new source starts from the beginning.
	 * The player is reset before the source is set, and prepareAsync eventually leads to
	 * mPreparedListener.
	 */
	public void setDataSource(String playurl) {
		if (mMediaPlayer != null) {
			mIsSeeking = false;
			mSeekProgress = -1;
			mBackupPosition = 0;
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(playurl);
			prepareAsync();
		}
	}
	
	public void setDataSource(String website, String url) {
		if (mMediaPlayer != null) {
			mIsSeeking = false;
			mSeekProgress = -1;
			mBackupPosition = 0;
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(website, url);
			prepareAsync();
		}
	}
	
	/**
	 * Normalizes the box to landscape, so 1080x1920 becomes 1920x1080. This does not re-measure;
	 * resetVideoWidAndHeight does.
	 */
	public void initVideoWidAndHeight(int videoWidth, int videoHeight) {
		Log.d(TAG, "initVideoWidAndHeight() width: " + videoWidth + ", height: " 
				+ videoHeight + ", mWidth: " + mWidth + ", mHeight: " + mHeight);
		mInitWidth = Math.max(videoWidth, videoHeight);
		mInitHeight = Math.min(videoWidth, videoHeight);
	}
	
	/**
	 * Routes every player callback through this view's internal listeners, which then fan out to
	 * the controller and to client listeners.
	 */
	void openVideo() {
		mMediaPlayer = new QihooMediaPlayer(getContext());
		mMediaPlayer.setWakeMode(getContext(), PowerManager.FULL_WAKE_LOCK);
		mMediaPlayer.setSurfaceImageFormat(PixelFormat.RGB_565);
		mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
		mMediaPlayer.setOnPositionChangeListener(mPosChangeListener);
		mMediaPlayer.setOnErrorListener(mErrorListener);
		mMediaPlayer.setOnBufferingUpdateListener(mBufferListener);
		mMediaPlayer.setOnGetTimeListener(mGetTimeListener);
		mMediaPlayer.setOnCompletionListener(mCompletionListener);
		mMediaPlayer.setOnPreparedListener(mPreparedListener);
		mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
	}

	private OnCompletionListener mOnCompletionListener;
	
	public void setOnCompletetionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}
	
	/**
	 * Every listener added is kept and called in order on each seek completion, so adding the same
	 * listener twice calls it twice.
	 */
	private ArrayList<OnSeekCompleteListener> mOnSeekCompleteListenerList;
	
	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
		if (mOnSeekCompleteListenerList == null) {
			mOnSeekCompleteListenerList = new ArrayList<OnSeekCompleteListener>();
		}
		mOnSeekCompleteListenerList.add(l);
	}
	
	private OnPreparedListener mOnPreparedListener;
	
	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}
	
	private OnErrorListener mOnErrorListener;
	
	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}
	
	private OnBufferingUpdateListener bufferListener;
	
	public void setOnBufferListener(OnBufferingUpdateListener l) {
		this.bufferListener = l;
	}
	
	private OnPositionChangeListener mOnPositionChangeListener;
	
	public void setOnPositionChangeListener(OnPositionChangeListener l) {
		mOnPositionChangeListener = l;
	}
	
	private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Display attachment goes through static player methods rather than this view's player
			// instance.
			QihooMediaPlayer.detachDisplay();
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			QihooMediaPlayer.setVideoSurface(holder);
			if (mMediaPlayer != null) {
				// Resumes playback paused by a lost surface unless the view is in 3G mode; a
				// player in the Error state is recovered instead.
				if (mMediaPlayer.getState() == States.Paused && !is3G) {
					onStart();
				} else if (mMediaPlayer.getState() == States.Error) {
					recover();
				}
			}
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			
		}
	};
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d(TAG, "onMeasure() mWidth: " + mWidth + ", mHeight: " + mHeight);
		setMeasuredDimension(mWidth, mHeight);
	}

	private OnVideoSizeChangedListener mVideoSizeChangedListener = new OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(QihooMediaPlayer mp, int width, int height) {
			setVideoSize(width, height);
		}
	};

	private OnPreparedListener mPreparedListener = new OnPreparedListener() {

		@Override
		public void onPrepared(QihooMediaPlayer mp) {
			Log.i(TAG, "qvv start");
			Log.i("wlc", "onPrepared");
			// The display is attached before sizing and start so that the first frames have a
			// surface to draw on.
			SurfaceHolder holder = getHolder();
			Log.i(TAG, "qvv getHolder(): " + holder + ";mp.getVideoWidth():" + mp.getVideoWidth() + ";mp.getVideoHeight():" + mp.getVideoHeight());
			mp.setDisplay(holder);
			
			setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());

			onStart();
			
			if (mPlayerControllerView != null) {
				mPlayerControllerView.hidePrepareView();
			}
			
			try {
				// The seek back to a saved position happens only after start, and it goes directly
				// to the player, outside the queued seekTo path.
				if (mBackupPosition > 0) {
					mMediaPlayer.seekTo(mBackupPosition);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.i(TAG, "onPrepared mPlayerControllerView: " + mPlayerControllerView);
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
			
			// Playback starts unconditionally and is then paused again if the view is hidden.
			if (getVisibility() != View.VISIBLE) {
				pause();
			}
		}
	};

	private void setVideoSize(int vWidth, int vHeight) {
		// Zero dimensions are ignored, so a size report without a known video size leaves the
		// layout unchanged.
		if (vWidth != 0 && vHeight != 0) {
			measureVideo(vWidth, vHeight);
			mVideoWidth = vWidth;
			mVideoHeight = vHeight;
			// The surface buffer uses the video's native resolution, while the view itself is
			// measured at mWidth by mHeight.
			getHolder().setFixedSize(vWidth, vHeight);
		}
	}

	private OnCompletionListener mCompletionListener = new OnCompletionListener() {

		@Override
		public void onCompletion(QihooMediaPlayer mp) {
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};
	
	private OnGetTimeListener mGetTimeListener = new OnGetTimeListener() {

		@Override
		public void onGetTime(int totalLength) {
			if (mPlayerControllerView != null) {
				mPlayerControllerView.setDuration(totalLength);	
			}
		}
	};
	
	private OnBufferingUpdateListener mBufferListener = new OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(QihooMediaPlayer mp, int percent) {
			if (mPlayerControllerView != null) {
				mPlayerControllerView.updateBuffer(percent);
			}
			if (bufferListener != null) {
				bufferListener.onBufferingUpdate(mp, percent);
			}
		}
	};
	
	private OnSeekCompleteListener mSeekCompleteListener = new OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(QihooMediaPlayer mp) {
			try {
				// Listeners are notified first; then a pending seek, if any, is issued while
				// mIsSeeking stays true.
				if (mOnSeekCompleteListenerList != null && mOnSeekCompleteListenerList.size() > 0) {
					for (OnSeekCompleteListener l : mOnSeekCompleteListenerList) {
						l.onSeekComplete(mp);
					}
				}
				// A negative mSeekProgress means nothing is queued.
				if (mSeekProgress < 0) {
					mIsSeeking = false;
				} else {
					// a seek was requested while another was running; issue it now
					int seekProgress = mSeekProgress;
					mSeekProgress = -1;
					try {
						mMediaPlayer.seekTo(seekProgress);
					} catch (Exception e) {
						mIsSeeking = false;
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private OnPositionChangeListener mPosChangeListener = new OnPositionChangeListener() {

		@Override
		public void onPlayPositionChanged(QihooMediaPlayer mp, int currentPosition) {
			if (mPlayerControllerView != null) {
				// Progress updates are suppressed during a seek so the controller's bar does not
				// jump back to the old position.
				if (!mIsSeeking) {
					mPlayerControllerView.updatePlayProgress(currentPosition);
				}
			}
			if (mOnPositionChangeListener != null) {
				mOnPositionChangeListener.onPlayPositionChanged(mp, currentPosition);
			}
			// mCurrentPosition is what backup() saves.
			mCurrentPosition = currentPosition;
		}
	};
	
	private OnErrorListener mErrorListener = new OnErrorListener() {

		@Override
		public boolean onError(QihooMediaPlayer mp, int what, int extra) {
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(mp, what, extra);
			}
			// The error is always reported as handled, whether or not a client listener is set.
			return true;
		}
	};
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start() {
		try {
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void onStart() {
		start();
		if (mPlayerControllerView != null) {
			mPlayerControllerView.start();
		}
	}
	
	/**
	 * Only updates the controller's UI; the player itself keeps playing.
	 */
	public void onPause() {
		if (mPlayerControllerView != null) {
			mPlayerControllerView.pause();
		}
	}

	public void pause() {
		try {
			mMediaPlayer.pause();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void controllablePause() {
		// Unlike pause(), this pauses only from the Started state.
		if (mMediaPlayer.getState() == States.Started) {
			mMediaPlayer.pause();
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void seekTo(int msec) {
		// Prints the caller's stack trace for logging; nothing is thrown.
		new IllegalStateException("seekTo: " + msec).printStackTrace();
		try {
			// Example: seekTo(1000) is issued at once; seekTo(2000) and then seekTo(3000), made
			// before it completes, overwrite mSeekProgress, so only 3000 is issued when the first
			// seek completes.
			if (!mIsSeeking) {
				mIsSeeking = true;
				mMediaPlayer.seekTo(msec);
			} else {
				mSeekProgress = msec;
			}
		} catch (Exception e) {
			mIsSeeking = false;
			e.printStackTrace();
		}
	}

	@Override
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
	}
	
	public void release() {
		mMediaPlayer.release();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCurrentPosition() {
		Log.i("jy", "qvv currentPosition: " + mMediaPlayer.getCurrentPosition());
			return mMediaPlayer.getCurrentPosition();
	}
	
	public boolean isPlaying() {
		
		return mMediaPlayer.isPlaying();
	}
	
	public boolean isIdle() {
		return mMediaPlayer.isIdle();
	}
	
	public States getStates() {
		return mMediaPlayer.getState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getDuration() {
		return mMediaPlayer.getDuration();
	}

	public void recover() {
		// Acts only in the Error state. mBackupPosition is not cleared here, so a saved position
		// is restored after the new prepare.
		if (mMediaPlayer != null && mMediaPlayer.getState() == States.Error) {
			mIsSeeking = false;
			mMediaPlayer.reset();
			mMediaPlayer.recover();
			prepareAsync();
			if (mPlayerControllerView != null) {
				mPlayerControllerView.updateBuffer(0);
			}
		}
	}
	
	public void backup() {
		// The saved position is applied by the next onPrepared.
		mBackupPosition = mCurrentPosition;
	}
	
	public void set3G(boolean is3G) {
		this.is3G = is3G;
	}
	
	public void resetVideoWidAndHeight(int videoWidth, int videoHeight) {
		Log.d(TAG, "resetVideoWidAndHeight() width: " + videoWidth + ", height: " 
				+ videoHeight + " , mVideoWidth: " + mVideoWidth + ", mVideoHeight: " + mVideoHeight);
		mInitWidth = Math.max(videoWidth, videoHeight);
		mInitHeight = Math.min(videoWidth, videoHeight);
		// Re-fits the last known video size into the new box.
		measureVideo(mVideoWidth, mVideoHeight);
	}
	
	// fits the video's aspect ratio into the initial (landscape) bounds
	private void measureVideo(int w, int h) {
		mWidth = mInitWidth;
		mHeight = mInitHeight;
		// Example: with a 1920x1080 box (ratio 1.78) and a 640x480 video (ratio 1.33), the box is
		// wider, so the width becomes 1080*1.33 = 1440, giving 1440x1080. A 1920x800 video (ratio
		// 2.4) keeps the width and gets a height of 1920/2.4 = 800.
		if (w > 0 && h > 0) {
			float videoRatio = (float) w / h;
			if ((float) mWidth / mHeight > videoRatio) {
				mWidth = (int) (mHeight * videoRatio);
			} else {
				mHeight = (int) (mWidth / videoRatio);
			}
			Log.d(TAG, "measureVideo mWidth: " + mWidth + ", mHeight: " + mHeight 
					+ ", videoWidth: " + w + ", videoHeight: " + h);
		}
	}
	
	private void prepareAsync() {
		if (mMediaPlayer != null) {
			try {
				// Failures are only printed, and the prepared callback never fires in that case.
				mMediaPlayer.prepareAsync();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void reset() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
		}
	}
	
}
