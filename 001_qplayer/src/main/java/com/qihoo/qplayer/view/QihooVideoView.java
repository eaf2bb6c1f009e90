package com.qihoo.qplayer.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.qihoo.qplayer.QihooMediaPlayer;
import com.qihoo.qplayer.QihooMediaPlayer.OnBufferingUpdateListener;
import com.qihoo.qplayer.QihooMediaPlayer.OnCompletionListener;
import com.qihoo.qplayer.QihooMediaPlayer.OnErrorListener;
import com.qihoo.qplayer.QihooMediaPlayer.OnPositionChangeListener;
import com.qihoo.qplayer.QihooMediaPlayer.OnPreparedListener;
import com.qihoo.qplayer.QihooMediaPlayer.OnSeekCompleteListener;
import com.qihoo.qplayer.QihooMediaPlayer.States;

import java.util.ArrayList;

/**
 * A SurfaceView that owns one QihooMediaPlayer, forwards its events to the controller and optional
 * listeners, and sizes itself to the video's aspect ratio inside a landscape box.
 */
public class QihooVideoView extends SurfaceView implements
		IMediaPlayerController {

	private static final String TAG = "QihooVideoView";

	private QihooMediaPlayer mMediaPlayer;

	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnPreparedListener mOnPreparedListener;
	private OnPositionChangeListener mOnPositionChangeListener;
	private int mCurrentPosition = 0;
	private OnBufferingUpdateListener bufferListener;
	private ArrayList<OnSeekCompleteListener> mOnSeekCompleteListenerList;

	private IVideoViewController mPlayerControllerView;
	private boolean mIsSeeking = false;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mInitWidth;
	private int mInitHeight;
	private int mWidth;
	private int mHeight;
	private boolean is3G = false;
	private int mBackupPosition;
	private int mSeekProgress;

	public QihooVideoView(Context context) {
		super(context);
		initVideoView(context);
		// Only this constructor seeds the box from the screen. The others leave it at 0, so the
		// measured size stays 0 by 0 until initVideoWidAndHeight is called.
		initVideoWidAndHeight(context.getResources().getDisplayMetrics().widthPixels,context.getResources().getDisplayMetrics().heightPixels);
	}

	public QihooVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVideoView(context);
	}

	public QihooVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView(context);
	}

 	private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The static player display is shared, so losing this surface detaches it for the
			// player.
			QihooMediaPlayer.detachDisplay();
		}

		// The surface is registered before any restart so playback has a target. A paused player
		// resumes through the controller only when not on 3G. A player in Error is rebuilt.
		public void surfaceCreated(SurfaceHolder holder) {
			QihooMediaPlayer.setVideoSurface(holder);
			if (mMediaPlayer != null) {
				if (mMediaPlayer.getState() == States.Paused && !is3G) {
					onStart();
				} else if (mMediaPlayer.getState() == States.Error) {
					recover();
				}
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
		}
	};

	private void initVideoView(Context context) {
		getHolder().setFormat(PixelFormat.RGB_565);
		getHolder().addCallback(mCallback);
		// The player is created in every constructor, so several methods below use it without a
		// null check.
		openVideo();
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setMediaController(IVideoViewController controller) {
		if (mPlayerControllerView != null) {
			mPlayerControllerView.hide();
		}
		mPlayerControllerView = controller;
		// controller must be non-null. The previous controller is hidden but keeps its reference
		// to this view.
		mPlayerControllerView.setMediaPlayer(this);
	}

	public void setDataSource(String path) {
		if (mMediaPlayer != null) {
			// A new source clears pending seek state and the saved position, so it starts from the
			// beginning.
			mIsSeeking = false;
			mBackupPosition = 0;
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);
			prepareAsync();
		}
	}

	public void setDataSource(String mergeTxt, String urlList) {
		if (mMediaPlayer != null) {
			mIsSeeking = false;
			mBackupPosition = 0;
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mergeTxt, urlList);
			prepareAsync();
		}
	}
	
	/**
	 * The larger side always becomes the width. For example, 1080x1920 is stored as 1920x1080.
	 * Unlike resetVideoWidAndHeight, this does not remeasure.
	 */
	public void initVideoWidAndHeight(int initWidth, int initHeight) {
		new StringBuilder("initVideoWidAndHeight() width: ").append(initWidth).append(", height: ").append(initHeight)
			.append(", mWidth: ").append(mWidth).append(", mHeight: ").append(mHeight).toString();
		this.mInitWidth = Math.max(initWidth, initHeight);
		this.mInitHeight = Math.min(initWidth, initHeight);
	}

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

	public void setOnCompletetionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
		// Listeners accumulate and are never removed. Adding the same one twice calls it twice.
		if(mOnSeekCompleteListenerList == null){
			mOnSeekCompleteListenerList = new ArrayList<OnSeekCompleteListener>();
		}
		mOnSeekCompleteListenerList.add(l);
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnBufferListener(OnBufferingUpdateListener l) {
		bufferListener = l;
	}

	public void setOnPositionChangeListener(OnPositionChangeListener l) {
		mOnPositionChangeListener = l;
	}
   
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		new StringBuilder("onMeasure() mWidth: ").append(mWidth).append(", mHeight: ").append(mHeight).toString();
		// The measure specs are ignored. The size comes only from measureVideo.
		setMeasuredDimension(mWidth, mHeight);
	}

	private void setVideoSize(int videoWidth, int videoHeight) {
		// Zero dimensions are ignored and the previous size is kept. The buffer takes the video's
		// pixel size, while the view size comes from measureVideo.
		if (videoWidth != 0 && videoHeight != 0) {
			measureVideo(videoWidth, videoHeight);
			mVideoWidth = videoWidth;
			mVideoHeight = videoHeight;
			getHolder().setFixedSize(videoWidth, videoHeight);
		}
	}

	@Override
	public void start() {
		try {
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This only notifies the controller and does not start the player itself.
	 */
	public void onStart() {
		if (mPlayerControllerView != null) {
			mPlayerControllerView.start();
		}
	}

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
	
	@Override
	public void controllablePause() {
		// Pausing happens only from Started. Other states are left unchanged.
		if (mMediaPlayer.getState() == States.Started) {
			mMediaPlayer.pause();
		}
	}

	@Override
	public void seekTo(int seekMsec) {
		IllegalStateException e = new IllegalStateException("seekTo: " + seekMsec);
		e.printStackTrace();
		try {
			// Seeks are serialized. While one runs, only the latest target is kept and issued when
			// it completes.
			if (!mIsSeeking) {
				mIsSeeking = true;
				mMediaPlayer.seekTo(seekMsec);
			} else {
				// 0 also means "nothing pending", so a queued seek to 0 is never issued.
				this.mSeekProgress = seekMsec;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	@Override
	public void stop() {
		if(mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
	}

	public void release() {
		mMediaPlayer.release();
	}

	@Override
	public int getCurrentPosition() {
		new StringBuilder("qvv currentPosition: ").append(mMediaPlayer.getCurrentPosition()).toString();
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

	@Override
	public int getDuration() {
		return mMediaPlayer.getDuration();
	}

	/**
	 * Acts only in Error state. mBackupPosition is kept, so the next onPrepared seeks back to it.
	 */
	public void recover() {
		if (mMediaPlayer != null
				&& mMediaPlayer.getState() == States.Error) {
			mIsSeeking = false;
			mMediaPlayer.reset();
			mMediaPlayer.recover();
			prepareAsync();
			if (mPlayerControllerView != null) {
				// The buffer display restarts from 0 for the new prepare.
				mPlayerControllerView.updateBuffer(0);
			}
		}
	}

	public void backup() {
		// mCurrentPosition updates only while an outside position listener is set. Otherwise this
		// saves 0 and no seek-back happens.
		mBackupPosition = mCurrentPosition;
	}
	
	private QihooMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new QihooMediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(QihooMediaPlayer mp, int width, int height) {
			setVideoSize(width, height);
		}
	};


	private QihooMediaPlayer.OnPreparedListener mPreparedListener = new QihooMediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(QihooMediaPlayer mp) {
			SurfaceHolder holder = getHolder();
			new StringBuilder("qvv getHolder(): ").append(holder).append(";mp.getVideoWidth():").append(mp.getVideoWidth()).append(";mp.getVideoHeight():").append(mp.getVideoHeight()).toString();
			// The order matters. Display and size come first, the saved position is restored
			// before the outside listener runs, and the final pause wins if the view is hidden.
			mp.setDisplay(holder);
			setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
			onStart();
			if (mPlayerControllerView != null) {
				mPlayerControllerView.hidePrepareView();
			}
			try {
				// The saved position is not cleared, so every later prepare seeks there until
				// setDataSource runs.
				if (mBackupPosition > 0) {
					mMediaPlayer.seekTo(mBackupPosition);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			new StringBuilder("onPrepared mPlayerControllerView: ").append(mPlayerControllerView).toString();
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
			if(getVisibility() != VISIBLE) {
				pause();
			}
		}
	};

	private QihooMediaPlayer.OnCompletionListener mCompletionListener = new QihooMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(QihooMediaPlayer mp) {
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};

	private QihooMediaPlayer.OnGetTimeListener mGetTimeListener = new QihooMediaPlayer.OnGetTimeListener() {
		@Override
		public void onGetTime(int msec) {
			if (mPlayerControllerView != null) {
				mPlayerControllerView.setDuration(msec);
			}
		}
	};
	
	private QihooMediaPlayer.OnBufferingUpdateListener mBufferListener = new QihooMediaPlayer.OnBufferingUpdateListener() {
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

	private QihooMediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new QihooMediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(QihooMediaPlayer mp) {
			try {
				if(mOnSeekCompleteListenerList != null && mOnSeekCompleteListenerList.size() > 0){
						for(OnSeekCompleteListener listener:mOnSeekCompleteListenerList){
							listener.onSeekComplete(mp);
						}
				}
				// A target queued during the seek is issued now, and mIsSeeking stays true until a
				// seek finishes with nothing queued.
				if (mSeekProgress != 0) {
					int pos = mSeekProgress;
					mSeekProgress = 0;
					try {
						mMediaPlayer.seekTo(pos);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					mIsSeeking = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private QihooMediaPlayer.OnPositionChangeListener mPosChangeListener = new QihooMediaPlayer.OnPositionChangeListener() {
		@Override
		public void onPlayPositionChanged(QihooMediaPlayer mp, int msec) {
			// Progress is held back while seeking so the seek bar is not pulled back to the old
			// position.
			if (mPlayerControllerView != null && !mIsSeeking) {
				mPlayerControllerView.updatePlayProgress(msec);
			}
			if (mOnPositionChangeListener != null) {
				mOnPositionChangeListener.onPlayPositionChanged(mp, msec);
				mCurrentPosition = msec;

			}
		}
	};

	private QihooMediaPlayer.OnErrorListener mErrorListener = new QihooMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(QihooMediaPlayer mp, int what, int extra) {
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(mp, what, extra);
			}
			// The error is always reported as handled, whether or not an outside listener exists.
			return true;
		}
	};

	/**
	 * Fits the video inside the box while keeping its aspect ratio. For a 1920x1080 box, 640x480
	 * gives 1080*1.333 = 1440x1080, and 1920x800 gives 1920/2.4 = 800, so 1920x800.
	 */
	private void measureVideo(int videoWidth, int videoHeight) {
		mWidth = mInitWidth;
		mHeight = mInitHeight;

		if (videoWidth > 0 && videoHeight > 0) {
			final float rate2 = ((float) videoWidth) / ((float) videoHeight);
			final float rate1 = ((float) mWidth) / ((float) mHeight);
			if (rate1 > rate2) {
				mWidth = (int) (((float) mHeight) * rate2);
			} else {
				mHeight = (int) (((float) mWidth) / rate2);
			}
			new StringBuilder("measureVideo mWidth: ").append(mWidth).append(", mHeight: ").append(mHeight).append(", videoWidth: ").append(videoWidth).append(", videoHeight: ").append(videoHeight).toString();
		}
	}

	private void prepareAsync() {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This only affects whether playback auto-resumes when the surface is recreated.
	 */
	public void set3G(boolean is3g) {
		this.is3G = is3g;
	}
	
	/**
	 * 重新设置初始宽高，并按视频尺寸重新计算显示大小
	 */
	public void resetVideoWidAndHeight(int initWidth, int initHeight) {
		new StringBuilder("resetVideoWidAndHeight() width: ").append(initWidth).append(", height: ").append(initHeight)
			.append(" , mVideoWidth: ").append(mVideoWidth).append(", mVideoHeight: ").append(mVideoHeight).toString();
		this.mInitWidth = Math.max(initWidth, initHeight);
		this.mInitHeight = Math.min(initWidth, initHeight);
		// With no video size yet, this leaves the full box as the view size.
		measureVideo(mVideoWidth, mVideoHeight);
	}

	@Override
	public void reset() {
		if(mMediaPlayer != null){
			mMediaPlayer.reset();
		}
		
	}
}
