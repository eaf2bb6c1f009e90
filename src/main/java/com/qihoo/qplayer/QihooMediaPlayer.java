/*
 * Plays a video that may be split into several fragment URLs as one continuous timeline, hiding a
 * chain of per-fragment IMediaPlayer instances behind a MediaPlayer-like state machine.
 * setDataSource stores the source and prepareAsync calls checkSource, which builds a video source
 * (local list, HTTP-resolved JSON, or a single live URL). setData then fills the cumulative length
 * table and starts preparing fragment 0, while obtainVideoDuration makes sure every fragment
 * length is known. Preparing finishes only after both the first player's onPrepared and a
 * MSG_GET_TIMED message have arrived, joined through mCanPrepare. During playback onStreamEnd
 * preloads the next fragment, onPrepared chains it with setNextMediaPlayer, and onCompletion swaps
 * it in, while a main-looper handler polls the position every INTERVAL ms.
 */
package com.qihoo.qplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.qihoo.qplayer.util.HttpRequest;
import com.qihoo.qplayer.util.NetWorkState;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every fragment player gets this object as its callback, so all player events land here; each
 * callback that checks mHandler == null ignores events arriving after release().
 */
public class QihooMediaPlayer implements IMediaPlayer.Callback {

	private static final String KEY_PARAM_USERAGENT = "User-Agent";

	/**
	 * Delay in ms between MSG_REFRESH polls, so the position listener fires about twice a second
	 * while playing.
	 */
	private static final int INTERVAL = 500;
	/**
	 * Values passed as the what argument of OnErrorListener.onError; ERROR_STATE is reported when
	 * pause or stop is called in a state that has no valid transition.
	 */
	public static final int ERROR_REQUEST_FAILED = 0;
	public static final int ERROR_STATE = 1;
	public static final int ERROR_STREAM = 3;//网络流连接失败

	/**
	 * Compared case-insensitively with the source URL's host in checkSource; a match means the URL
	 * must be resolved over HTTP before playback.
	 */
	private static final String XSTM_HOST = "media.example";

	public static Map<String,String> abi_urlMap = new HashMap<String,String>();
	static {
		// Runs once at class initialization, so it precedes every constructor and every static
		// call to QMediaPlayer below.
		QMediaPlayer.loadLibrary();
	}

	/**
	 * Player for fragment mPosition; replaced on every cross-fragment seek, reload and fragment
	 * switch.
	 */
	protected IMediaPlayer mMediaPlayer;
	/**
	 * Preloaded player for fragment mPosition + 1, created in onStreamEnd or re-created in
	 * errorPreparingPlayer, and moved into mMediaPlayer by onCompletion.
	 */
	private IMediaPlayer mTempMediaPlayer;
	protected States mStates;
	private List<String> mUrlList = new ArrayList<String>(0);
	private Map<String,String> mHeaders = new HashMap<String,String>();
	/**
	 * Helper probing fragment durations; it is shut down before a new one starts and on release().
	 */
	private VideoLengthHelper mOldHelper;
	/**
	 * Cumulative end times per fragment: lengths 10000, 20000 and 15000 give [10000, 30000,
	 * 45000], so the last entry is the total duration and entry i - 1 is where fragment i starts.
	 */
	private int[] mLengthArray = new int[0];
	private int mFragmentCount = 0;
	/**
	 * Index of the fragment mMediaPlayer is playing.
	 */
	private int mPosition = 0;
	private WakeLockHelper mWakeLockHelper;

	private int mSeekMsec;//拖动时保存拖动目的点
	private int mCurrentSeekMsec;//当前分段内的跳转点
	/**
	 * Absolute position across all fragments; getCurrentPosition falls back to it while the
	 * fragment player is absent or reports 0.
	 */
	private int mCurrentMsec;//currentTime
	/**
	 * Timestamp, percent and speed from the previous onBufferingUpdate, used to estimate download
	 * speed between calls.
	 */
	private long mDownloadTime;
	protected int mDownloadPercent;
	protected int mDownloadSpeed;
	/**
	 * True from seekTo until onSeekComplete or onError; while set, new seeks are dropped, start
	 * and pause only change mStates, and getCurrentPosition returns mSeekMsec.
	 */
	private boolean mIsSeeking = false;
	/**
	 * Set while buffering is below 100% and after a seek on a network source; it suppresses
	 * position reports in refresh.
	 */
	private boolean mIsBufferring = false;
	private boolean mIsLocalFile = false;
	private IVideoSource mVideoSource = null;
	private PlayerDoctor mPlayerDoctor = new PlayerDoctor();

	private String mSource = null;
	protected SurfaceHolder mSurfaceHolder;
	private Context mContext;

	private final String XSTMURL_PARAMER = "?url=";
	private final String XSTMURL_PREFIX = "http://media.example/movie/";

	/**
	 * Main-looper handler; release() sets it to null, and the callbacks use that null as the sign
	 * the player is gone.
	 */
	private RefreshHandler mHandler;
	/**
	 * Holds the player through a SoftReference, so the endlessly re-posted refresh message alone
	 * does not keep the player reachable.
	 */
	static class RefreshHandler extends Handler {
		public static final int MSG_REFRESH = 0;//刷新消息
		public static final int MSG_GET_TIMED = 1;
		public static final int MSG_CHECK = 2;
		private SoftReference<QihooMediaPlayer> ref;
		public RefreshHandler(Looper looper) {
			super(looper);
		}
		public void setEnv(QihooMediaPlayer player) {
			ref = new SoftReference<QihooMediaPlayer>(player);
		}
		@Override
		public void handleMessage(Message msg) {
			// Once the player has been collected the message is dropped, which also ends the
			// refresh loop because refresh() is what re-posts it.
			QihooMediaPlayer player = ref.get();
			if(player == null)
				return;
			switch(msg.what){
			case MSG_REFRESH:
				player.refresh();
				break;
			case MSG_GET_TIMED:
				// One half of the prepare gate: onPrepared and this message each arrive once, and
				// whichever comes second calls doPrepared, while the first only sets mCanPrepare.
				if(player.mCanPrepare) {
					android.util.Log.i("jy", "mx gettime time doPrepared");
					player.doPrepared();
				} else {
					android.util.Log.i("jy", "mx gettime time pass");
					player.mCanPrepare = true;
				}
				android.util.Log.i("jy", "mx MSG_GET_TIMED");
				// Fires on every MSG_GET_TIMED, after the length table has become final, with the
				// cumulative total from getDuration.
				if(player.mOnGetTimeListener != null)
					player.mOnGetTimeListener.onGetTime(player.getDuration());
				break;
			default:
				break;
			}
		}

	};

	public static enum States {
		Idle,
		Initialized,
		Preparing,
		Prepared,
		Started,
		Paused,
		Stopped,
		PlaybackCompleted,
		Error,
		End,
	}

	/**
	 * Starts the refresh loop immediately, so position polling runs for the whole life of the
	 * object until release(); reset() leaves it in Idle.
	 */
	public QihooMediaPlayer(Context context) {
		android.util.Log.i("jy", "mx MediaPlayerX created");
		this.mContext = context;
		mWakeLockHelper = new WakeLockHelper();
		// Bound to the main looper, so refreshes, the duration message and the posted HTTP result
		// all run on the UI thread whatever thread constructs the player.
		mHandler = new RefreshHandler(Looper.getMainLooper());
		mHandler.setEnv(this);
		// 刷新消息
		mHandler.sendEmptyMessage(RefreshHandler.MSG_REFRESH);
		mCurrentMsec = 0;
		reset();
	}

	/**
	 * Factory for each fragment player; getPreparedPlayer calls it once per fragment, and
	 * subclasses can override it to supply another IMediaPlayer.
	 */
	protected IMediaPlayer newMediaPlayer(){
		return new AppMediaPlayer();
	}

	public States getState() {
		return mStates;
	}

	public void setWakeMode(Context context, int mode) {
		mWakeLockHelper.setWakeMode(context, mode);
	}

	public void setSurfaceImageFormat(int format) {
		QMediaPlayer.setSurfaceImageFormat(format);
	}

	public void setDisplay(SurfaceHolder sh) {
		// Only a changed holder is forwarded; startPlay reapplies mSurfaceHolder to each new
		// fragment player anyway.
		if(mSurfaceHolder != sh) {
			mSurfaceHolder = sh;
			if(mMediaPlayer != null && mSurfaceHolder != null) {
				mMediaPlayer.setDisplay(sh);
			}
		}

	}

	public void start(){
		android.util.Log.i("jy", "mx start() " + this.toString());
		// During a seek only the state is recorded, and onSeekComplete calls startPlay once the
		// seek lands.
		if (mStates == States.Prepared || mStates == States.Started || mStates == States.Paused) {
			// StayAwake
			mWakeLockHelper.stayAwake(true, mSurfaceHolder);
			mStates = States.Started;
			if(!mIsSeeking) {
				startPlay();
				mPlayerDoctor.start();
			}
		} else if(mStates == States.PlaybackCompleted ) {
			// 重置到初始状态
			mCurrentMsec = 0;
			mWakeLockHelper.stayAwake(true, mSurfaceHolder);
			mStates = States.Started;
			reloadCurrentSection();
		} else {
			android.util.Log.i("jy", toString());
			throw new IllegalStateException(mStates.toString());
		}
	}

	public void pause() {
		android.util.Log.i("jy", "mx pause() " + this.toString());
		// Prepared is not accepted here and falls through to the throw, as do Stopped,
		// PlaybackCompleted, Error and End; during a seek only the state changes and
		// onSeekComplete pauses the player.
		if ((mStates == States.Started || mStates == States.Paused) && mMediaPlayer != null) {
			mStates = States.Paused;
			mWakeLockHelper.stayAwake(false, mSurfaceHolder);
			try {
				if(!mIsSeeking)
					mMediaPlayer.pause();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else if(mStates == States.Preparing || mStates == States.Idle || mStates == States.Initialized) {
			android.util.Log.e("jy", "mx error state: pause->" + mStates);
			new IllegalStateException("MX PAUSE_ERROR_STATE").printStackTrace();
			if(mOnErrorListener != null) {
				mOnErrorListener.onError(this, ERROR_STATE, 0);
			}
		} else {
			android.util.Log.i("jy", toString());
			throw new IllegalStateException(mStates.toString());
		}
	}

	public void stop() {
		android.util.Log.i("jy", "mx stop() " + this.toString());
		// If no fragment player exists yet, for example while the HTTP lookup is still pending,
		// the state is left unchanged.
		if(mStates == States.Preparing || mStates == States.Prepared || mStates == States.Started || mStates == States.Paused
				|| mStates == States.PlaybackCompleted) {
			mWakeLockHelper.stayAwake(false, mSurfaceHolder);
			if(mStates != States.Stopped && mMediaPlayer != null) {
				mMediaPlayer.stop();
				mStates = States.Stopped;
				Log.i("mStates", "stop()-----" + mStates);
			}
		} else if(mStates == States.Stopped) {
			// 已停止，无需处理
		} else {
			android.util.Log.e("jy", "mx error state: stop->" + mStates);
			if(mOnErrorListener != null) {
				mOnErrorListener.onError(this, ERROR_STATE, 0);
			}
		}
	}

	public boolean isPlaying() {
		if (mStates == States.Started)
			return true;
		return false;
	}

	public boolean isIdle() {
		if (mStates == States.Idle) {
			return true;
		}
		return false;
	}

	public void release() {
		android.util.Log.i("jy", "mx release() " + this.toString());
		// Guarded by mHandler, so a second release() does nothing; removing MSG_REFRESH and
		// clearing mHandler ends polling and makes later callbacks return early.
		mStates = States.End;
		if(mHandler != null) {
			mWakeLockHelper.stayAwake(false, mSurfaceHolder);
			mWakeLockHelper = null;
			if (mOldHelper != null) {
				mOldHelper.shutdownNow();
			}
			release(mMediaPlayer);
			release(mTempMediaPlayer);
			mMediaPlayer = null;
			mTempMediaPlayer = null;
			mHandler.removeMessages(RefreshHandler.MSG_REFRESH);
			mHandler = null;
			System.gc();
		}
	}

	public void reset() {
		android.util.Log.i("jy", "mx reset() " + this.toString());
		// Recreates the WakeLockHelper because release() sets it to null; listeners, mSource and
		// mHandler are kept, so a reset player can be set up again.
		mStates = States.Idle;
		if(mWakeLockHelper == null)
			mWakeLockHelper = new WakeLockHelper();
		mWakeLockHelper.stayAwake(false, mSurfaceHolder);
		releaseWithClean();
		mMediaPlayer = null;
		release(mTempMediaPlayer);
		mTempMediaPlayer = null;
		mPosition = 0;
		mSeekMsec = 0;
		mCurrentSeekMsec = 0;
		mCurrentMsec = 0;
		mFragmentCount = 0;
		mLengthArray = new int[0];
		mIsSeeking = false;
		mIsBufferring = false;
		mIsLocalFile = false;
		mVideoSource = null;
	}

	/**
	 * Like release(IMediaPlayer) but also cleans the native surface before detaching; callback
	 * removal comes first so the stop does not call back into this object.
	 */
	private void releaseWithClean() {
		if(mMediaPlayer != null) {
			mMediaPlayer.setCallback(null);
			try{
				mMediaPlayer.stop();
			}catch(Exception e){
				e.printStackTrace();
			}
			QMediaPlayer.cleanSurface();
			mMediaPlayer.detachSurface();
			mMediaPlayer.release();
		}
	}

	IVideoSource getVideoSource() {
		return mVideoSource;
	}

	public void setDataSource(String source) {
		// Both players are released before the state check, so even a call that throws in a
		// non-Idle state drops the current players.
		mSource = source;
		// reset
		release(mMediaPlayer);
		release(mTempMediaPlayer);
		mMediaPlayer = null;
		mTempMediaPlayer = null;
		if (mStates == States.Idle) {
			mStates = States.Initialized;
		} else {
			android.util.Log.i("jy", toString());
			throw new IllegalStateException(mStates.toString());
		}
	}

	public void setDataSource(String website, String url) {
		setDataSource(XSTMURL_PREFIX + website + XSTMURL_PARAMER + url);
	}

	public void recover() {
		// Reuses the saved source; setDataSource throws unless the state is Idle, so reset() must
		// come first.
		setDataSource(mSource);
	}

	public static void setVideoSurface(SurfaceHolder sh) {
		QMediaPlayer.setVideoSurface(sh);
	}

	public static void detachDisplay() {
		QMediaPlayer.detachDisplay();
	}

	private void release(final IMediaPlayer player) {
		if(player != null) {
			android.util.Log.i("jy", "mx release player " + player.hashCode());
			// Clearing the callback first keeps the stop and release of an abandoned player from
			// reaching onError or onCompletion here; a failing stop is printed so that detach and
			// release still run.
			player.setCallback(null);
			try{
				player.stop();
			}catch(Exception e){
				e.printStackTrace();
			}
			player.detachSurface();
			player.release();
		}
	}

	public void prepareAsync() throws Exception{
		android.util.Log.i("jy", "mx prepareAsync " + this.toString());
		// Accepted only from Initialized or Stopped; success is reported later through
		// OnPreparedListener, not by the return.
		if (mStates != States.Initialized && mStates != States.Stopped)
		{
			android.util.Log.i("jy", toString());
			throw new IllegalStateException(mStates.toString());
		}
		mStates = States.Preparing;
		release(mMediaPlayer);
		mMediaPlayer = null;
		release(mTempMediaPlayer);
		mTempMediaPlayer = null;
		System.gc();
		checkSource();
	}

	private void checkSource() {
		mUrlList = new ArrayList<String>();
		// A path starting with "/" is a local file. A URL on XSTM_HOST is resolved over HTTP on a
		// worker thread and turned into a JsonVideoSource on the main looper; an empty response
		// reports ERROR_REQUEST_FAILED. Any other URL plays as one live source.
		if(mSource.startsWith("/")) {
			mIsLocalFile = true;
			mVideoSource = new LocalVideoSource(LocalVideoSource.getVideoList(mSource));
			setData();
			obtainVideoDuration();
		} else {
			mIsLocalFile = false;
			// 支持在线解析地址
			final Uri uri = Uri.parse(mSource);
			String host = null;
			if(uri != null) {
				host = uri.getHost();
			}
			// equalsIgnoreCase returns false for a null host, so unparsable URLs fall through to
			// LiveVideoSource.
			if (XSTM_HOST.equalsIgnoreCase(host)) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Network call on a worker thread; its result is handed back to the main
						// looper so that all state changes stay on one thread.
						final String result = HttpRequest.requestXstm(mSource);
						// release() may have run meanwhile; it clears mHandler.
						final Handler handler = mHandler;
						if (handler == null)
							return;
						handler.post(new Runnable() {

							@Override
							public void run() {
								// Checked again because release() can run between the post and
								// this runnable executing.
								if (mHandler == null)
									return;
								if (TextUtils.isEmpty(result)) {
									if(mOnErrorListener != null) {
										mOnErrorListener.onError(QihooMediaPlayer.this, ERROR_REQUEST_FAILED, 0);
									}
								} else {
									mVideoSource = new JsonVideoSource(result);
									setData();
									obtainVideoDuration();
								}
							}

						});
					}

				}).start();
			} else {
				mVideoSource = new LiveVideoSource(mSource);
				setData();
				obtainVideoDuration();
			}
		}
	}

	private void setData() {
		mUrlList = mVideoSource.getUrls();
		mHeaders = mVideoSource.getHeader();
		android.util.Log.i("jy", "mx setDataSource() " + mUrlList);
		mFragmentCount = mUrlList.size();
		// The cumulative table assumes getVideoLength has at least mFragmentCount entries when it
		// is not empty; an empty list leaves all zeros, which obtainVideoDuration then fills by
		// probing.
		mLengthArray = new int[mFragmentCount];
		List<Integer> lengthList = mVideoSource.getVideoLength();
		if(lengthList.size() > 0) {
			mLengthArray[0] = lengthList.get(0);
			for(int i = 1; i < mFragmentCount; i++) {
				mLengthArray[i] =  mLengthArray[i - 1] + lengthList.get(i);
			}
		}
		// Fragment 0 begins preparing at once, in parallel with the duration lookup.
		mMediaPlayer = getPreparedPlayer(0);
	}

	public void seekTo(int msec) throws Exception
	{
		android.util.Log.i("jy", "mx seekTo " + this.toString());
		// With no usable player the seek completes immediately, without moving the position.
		if (mStates == States.Idle || mStates == States.Initialized || mStates == States.Preparing
				|| mStates == States.Stopped || mStates == States.End || mStates == States.Error)
		{
			// MediaPlayer状态错误时回调onSeekComplete
			if(mOnSeekCompleteListener != null) {
				mIsSeeking = false;
				mOnSeekCompleteListener.onSeekComplete(this);
			}
			return;
		}

		if(mIsSeeking) {
			android.util.Log.i("jy", "mx seeking and cancel new seek");
			return;
		}

		int duration = getDuration();
		//无效拖动
		if(duration > 0 && (msec >= duration)) {
			// 播放结束
			mCurrentMsec = duration;
			release(mMediaPlayer);
			release(mTempMediaPlayer);
			mMediaPlayer = null;
			mTempMediaPlayer = null;
			if(mOnSeekCompleteListener != null) {
				android.util.Log.i("jy", "mx seek onSeekComplete");
				mIsSeeking = false;
				mOnSeekCompleteListener.onSeekComplete(this);
			}
			mStates = States.PlaybackCompleted;
			if(mOnCompletionListener != null) {
				android.util.Log.i("jy", "mx seek onCompletion");
				mOnCompletionListener.onCompletion(this);
			}
			return;
		}

		// Set before the buffering notice, so getCurrentPosition reports the target from here on.
		mIsSeeking = true;
		// 本地文件不通知
		if(!mIsLocalFile && mOnBufferingUpdateListener != null)
			mOnBufferingUpdateListener.onBufferingUpdate(this, 0);
		mSeekMsec = msec;
		mCurrentMsec = msec;
		// A single fragment is seeked inside its own player with the absolute time; the player is
		// started first and re-paused when the state is Paused.
		if(mFragmentCount == 1 && mMediaPlayer != null) {
			startPlay();
			if(mStates == States.Paused) {
				mMediaPlayer.pause();
			}
			mMediaPlayer.seekTo(msec);
		} else {
			// Example with [10000, 30000, 45000] and msec 35000: pos is 2 and the in-fragment
			// offset is 35000 - 30000 = 5000.
			int pos = getPositionFromMsec(msec);
			android.util.Log.i("jy", "PosArray: " + Arrays.toString(mLengthArray));
			mCurrentSeekMsec = msec - getMsecFromPosition(pos - 1);
			android.util.Log.i("jy", "mx seekTo pos: " + mPosition + " -> " + pos + ", " + mCurrentMsec + " -> " + mCurrentSeekMsec);

			if(pos == mPosition && mMediaPlayer != null) {
				android.util.Log.i("jy", "mx seekTo this");
				mMediaPlayer.seekTo(mCurrentSeekMsec);
			} else {
				android.util.Log.i("jy", "mx seekTo others");
				mPosition = pos;
				release(mMediaPlayer);
				release(mTempMediaPlayer);
				// The new player's onPrepared performs the seek to mCurrentSeekMsec and sets
				// mIsSeeking again, so the seek finishes through onSeekComplete.
				mMediaPlayer = getPreparedPlayer(mPosition);
				mTempMediaPlayer = null;
				System.gc();
			}
		}
	}

	// 重新加载当前分段
	private void reloadCurrentSection() {
		android.util.Log.i("jy", "mx reload current section " + this.toString());
		int pos = getPositionFromMsec(mCurrentMsec);
		android.util.Log.i("jy", "PosArray: " + Arrays.toString(mLengthArray));
		mCurrentSeekMsec = mCurrentMsec - getMsecFromPosition(pos - 1);
		android.util.Log.i("jy", "mx seekTo others");
		mPosition = pos;
		release(mMediaPlayer);
		release(mTempMediaPlayer);
		mMediaPlayer = getPreparedPlayer(mPosition);
		mTempMediaPlayer = null;
		System.gc();
		if(mOnBufferingUpdateListener != null && !mIsLocalFile)
			mOnBufferingUpdateListener.onBufferingUpdate(this, 0);
	}

	private IMediaPlayer getPreparedPlayer(int position) {
		// Only the upper bound is checked; callers pass mPosition + 1 only after checking it
		// against mFragmentCount, or positions from getPositionFromMsec.
		if(position < mFragmentCount) {
			return getPreparedPlayer(mUrlList.get(position));
		} else {
			throw new IllegalArgumentException("position is over size");
		}
	}

	private IMediaPlayer getPreparedPlayer(String url) {
		IMediaPlayer player = newMediaPlayer();
		try {
			// A failing setDataSource is only printed; the player is still prepared and returned,
			// and the failure surfaces through onError.
			player.setDataSource(url);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(mHeaders != null) {
			for(Map.Entry<String, String> entry : mHeaders.entrySet()) {
				android.util.Log.i("jy", "mx header: " + entry.getKey() + ": " + entry.getValue());
				player.setParameter(entry.getKey(), entry.getValue());
			}
		}
		// The callback is set before prepareAsyncLocal so that onPrepared and onError for this
		// player reach this object.
		player.setCallback(this);
		try{
			player.prepareAsyncLocal();
		}catch(Exception e){
			e.printStackTrace();
		}
		return player;
	}

	/**
	 * Returns the cumulative end of fragment position, which is where fragment position + 1
	 * starts; with [10000, 30000, 45000], position 1 gives 30000, 5 gives 45000 and -1 gives 0.
	 */
	private int getMsecFromPosition(int position) {
		if (position >= 0 && mFragmentCount > 0) {
			return (position >= mFragmentCount ? mLengthArray[mFragmentCount - 1] : mLengthArray[position]);
		}
		return 0;
	}

	private int getPositionFromMsec(int msec) {
		// A zero first length means the durations are not known yet, so every time maps to
		// fragment 0.
		if(mLengthArray == null || mFragmentCount == 0 || mLengthArray[0] == 0) {
			return 0;
		}
		for(int i = 0; i < mFragmentCount; i++) {
			// First fragment ending after msec wins, so a boundary belongs to the later fragment:
			// 30000 maps to index 2, and any time at or past the total maps to the last index.
			if(mLengthArray[i] > msec) {
				return (i);
			}
		}
		return (mLengthArray.length - 1);
	}

	//获取长度
	public int getDuration(){
		// The total is the last cumulative entry; with no fragments it is 0, which seekTo treats
		// as an unknown duration.
		if (mFragmentCount <= 0) {
			return 0;
		}
		android.util.Log.i("jy", "getDuration(): " + mLengthArray[mFragmentCount - 1]);
		return mLengthArray[mFragmentCount - 1];
	}

	//获取贞位置
	public int getCurrentPosition(){
		// During a seek or buffering the target time is reported instead of the player's position.
		if(mIsSeeking || mIsBufferring)
			return mSeekMsec;

		// A player position of 0 is taken to mean not playing yet, so the last known value is
		// kept; otherwise, for example, fragment 1 at 4000 ms gives 10000 + 4000 = 14000.
		if(mMediaPlayer == null || (mMediaPlayer.getCurrentPosition() == 0)) {
			return mCurrentMsec;
		} else {
			mCurrentMsec = getMsecFromPosition(mPosition - 1) + mMediaPlayer.getCurrentPosition();
		}
		return mCurrentMsec;
	}

	public int getVideoWidth() {
		return mMediaPlayer == null ? 0 : mMediaPlayer.getVideoWidth();
	}

	public int getVideoHeight(){
		return mMediaPlayer == null ? 0 : mMediaPlayer.getVideoHeight();
	}
	/************************************************************************
	 *							listener
	 ***********************************************************************/


	public static interface OnSeekCompleteListener {
		public void onSeekComplete(QihooMediaPlayer mp);
	}
	public static interface OnPositionChangeListener {
		public void onPlayPositionChanged(QihooMediaPlayer mp, int msec);
	}
	public static interface OnErrorListener {
		public boolean onError(QihooMediaPlayer mp, int what, int extra);
	}
	public static interface OnBufferingUpdateListener {
		public void onBufferingUpdate(QihooMediaPlayer mp, int percent);
	}
	public static interface OnGetTimeListener {
		public void onGetTime(int totalTime);
	}
	public static interface OnCompletionListener {
		public void onCompletion(QihooMediaPlayer mp);
	}

	public static interface OnPreparedListener {
		public void onPrepared(QihooMediaPlayer mp);
	}
	public static interface OnVideoSizeChangedListener {
		public void onVideoSizeChanged(QihooMediaPlayer mp, int width, int height);
	}

	/**
	 * Number of retries for preloading the next fragment before errorPreparingPlayer gives up.
	 */
	private static final int MAX_ERROR_COUNT = 5;

	/**
	 * Counts retries of mTempMediaPlayer and is cleared when it prepares successfully.
	 */
	private int errorCount = 0;
	/**
	 * Join flag for onPrepared and MSG_GET_TIMED; obtainVideoDuration clears it at the start of
	 * each prepare.
	 */
	private boolean mCanPrepare = false;

	private OnSeekCompleteListener mOnSeekCompleteListener;
	private OnPositionChangeListener mOnPositionChangeListener;	//定时调用，进度条刷新
	private OnErrorListener mOnErrorListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnGetTimeListener mOnGetTimeListener;
	private OnCompletionListener mOnCompletionListener;
	private OnPreparedListener mOnPreparedListener;				//duration由此确定有效性
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;		

	protected void refresh() {
		// Called for its side effect too: it updates mCurrentMsec even when nothing is reported.
		int current = getCurrentPosition();
		// 如果正在拖动也不发报消息
		if(!mIsSeeking && !mIsBufferring && mOnPositionChangeListener != null && (mStates == States.Started)) {
			mOnPositionChangeListener.onPlayPositionChanged(this, current);
		}
		// Re-posts itself every time, so polling continues in every state until release() removes
		// the message.
		mHandler.sendEmptyMessageDelayed(RefreshHandler.MSG_REFRESH, INTERVAL);
	}

	/************************************************************************
	 *							private
	 ***********************************************************************/
	/*
	 * init time
	 */
	private void obtainVideoDuration() {
		// With one fragment nothing is posted here; updateSingleVideoLength posts MSG_GET_TIMED
		// from onPrepared once the player knows its duration.
		mCanPrepare = false;
		if(mFragmentCount > 1) {
			boolean isAnyZero = false;
			for(int i = 0; i < mFragmentCount - 1; i++) {
				// Equal neighbouring cumulative entries mean a fragment after the first has length
				// 0; for example [10000, 10000, 25000] forces a probe.
				if(mLengthArray[i] == mLengthArray[i + 1]) {
					isAnyZero = true;
					break;
				}
			}
			if(getDuration() > 0 && !isAnyZero) {
				mHandler.sendEmptyMessage(RefreshHandler.MSG_GET_TIMED);
			} else {
				obtainVideoDurationFromNative();
			}
		}
	}

	private void obtainVideoDurationFromNative() {
		// Only one probe runs at a time; the previous helper is stopped before a new one starts.
		if (mOldHelper != null) {
			mOldHelper.shutdownNow();
		}
		if(mFragmentCount == 0) {
			return;
		}
		mOldHelper = new VideoLengthHelper(mFragmentCount);
		mOldHelper.setOnDurationObtainedListener(new VideoLengthHelper.OnDurationObtainedListener() {

			@Override
			public void onDurationObtained(int duration) {
				for (int i = 1; i < mFragmentCount; i++) {
					mLengthArray[i] += mLengthArray[i - 1];
				}
				mHandler.sendEmptyMessage(RefreshHandler.MSG_GET_TIMED);
			}

			@Override
			public void onItemDurationObtained(int duration, int position) {
				// Raw per-fragment lengths go in first; onDurationObtained then turns them into
				// running sums in place, so raw [10000, 20000, 15000] becomes [10000, 30000,
				// 45000].
				mLengthArray[position] = duration;
			}

		});
		// Probing reuses the source's User-Agent header, which may be absent from mHeaders.
		mOldHelper.start(mUrlList, mHeaders.get(KEY_PARAM_USERAGENT));
	}

	public boolean isControllable(){
		// 播放完成也可以拖动
		if(mStates == States.Prepared
				|| mStates == States.Started
				|| mStates == States.Paused
				|| mStates == States.Stopped
				|| mStates == States.PlaybackCompleted) {
			return true;
		}
		return false;
	}

	private void startPlay() {
		// The surface is applied before each start because fragment players are replaced on seeks
		// and fragment switches.
		if(mMediaPlayer != null) {
			if(mSurfaceHolder != null)
				mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.start();
		}
	}

	public void detachSurface() {
		if(mMediaPlayer != null) {
			mMediaPlayer.detachSurface();
		}
	}

	/**
	 * Final step of preparing, reached from whichever of onPrepared and MSG_GET_TIMED arrives
	 * second.
	 */
	private void doPrepared() {
		mStates = States.Prepared;			
		if(mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(this);
		}	
	}

	/************************************************************************
	 *							Callback
	 ***********************************************************************/
	private void updateSingleVideoLength(IMediaPlayer player) {
		// Trace for one fragment: onPrepared calls this, which posts MSG_GET_TIMED; onPrepared
		// then finds mCanPrepare false and sets it true, and the later message sees true and calls
		// doPrepared.
		mLengthArray = new int[1];
		if(player != null) {
			mLengthArray[0] = player.getDuration();
			List<Integer> lengthList = new ArrayList<Integer>(1);
			lengthList.add(mLengthArray[0]);
			// The measured length is also written back into the video source.
			mVideoSource.updateVideoLength(lengthList);
		}
		android.util.Log.i("jy", "mx 视频数为: " + 1 + " -> " + mLengthArray[0]);
		mHandler.sendEmptyMessage(RefreshHandler.MSG_GET_TIMED);
	}

	@Override
	public void onSeekComplete(IMediaPlayer player) {
		if(mHandler == null)
			return;
		android.util.Log.i("jy", "mx onSeekComplete: " + this.toString());
		mIsSeeking = false;
		// The target becomes the confirmed position; a paused player is re-paused and reports
		// buffering at 100 so the caller's indicator clears.
		mCurrentMsec = mSeekMsec;
		if (mStates == States.Started) {
			startPlay();
		} else if(mStates == States.Paused && mMediaPlayer != null) {
			mMediaPlayer.pause();// 暂停状态下拖动播放
			if(mOnBufferingUpdateListener != null)
				mOnBufferingUpdateListener.onBufferingUpdate(this, 100);
		}
		// For network sources the position keeps showing the target until onBufferingUpdate
		// reaches 100.
		if(!mIsLocalFile)
			mIsBufferring = true;
		if(mOnSeekCompleteListener != null)
			mOnSeekCompleteListener.onSeekComplete(this);
	}

	@Override
	public void onPrepared(IMediaPlayer player) {
		if(mHandler == null)
			return;
		android.util.Log.i("jy", "mx onPrepared: " + this.toString());
		// First preparation: the player is not started here; start() does that once the state is
		// Prepared.
		if(mStates == States.Preparing){
			// setDataSource之后调用prepareAsync返回
			if(mFragmentCount == 1) {
				updateSingleVideoLength(player);
			}
			if(mCanPrepare) {
				android.util.Log.i("jy", "mx gettime onPrepared doPrepare");
				doPrepared();
			} else {
				mCanPrepare = true;
				android.util.Log.i("jy", "mx gettime onPrepared pass");
			}
		} else if(player.equals(mMediaPlayer) && mMediaPlayer != null) {
			android.util.Log.i("jy", "mx mMediaPlayer ready");
			try{
				// seekTo或播放或缓冲进来
				startPlay();
				if (mStates == States.Paused) {
					mMediaPlayer.pause();
				}
				if (mCurrentSeekMsec < mMediaPlayer.getDuration()) {
					mMediaPlayer.seekTo(mCurrentSeekMsec);
					android.util.Log.i("jy", "mx prepared seekTo = " + mCurrentSeekMsec);
					mIsSeeking = true;
				}
				if (mMediaPlayer.isLoading()) {
					if(mOnBufferingUpdateListener != null && !mIsLocalFile)
						mOnBufferingUpdateListener.onBufferingUpdate(this, 0);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			android.util.Log.i("jy", "mx onPrepared current ready " + mPosition);
		} else if(player.equals(mTempMediaPlayer) && mMediaPlayer != null) {
			// 缓冲
			errorCount = 0;
			mMediaPlayer.setNextMediaPlayer(mTempMediaPlayer);
		} else {
			android.util.Log.i("jy", toString());
			new IllegalStateException("no player found").printStackTrace();
		}
	}

	@Override
	public boolean onInfo(IMediaPlayer player, int what, int extra) {
		return false;
	}

	@Override
	public boolean onError(IMediaPlayer player, int what, int extra, Object payload) {
		android.util.Log.i("jy", "mx onError " + this.toString());
		// Cleared first so that position reporting resumes whichever player failed.
		mIsSeeking = false;
		mIsBufferring = false;

		if(mHandler == null)
			return true;
		android.util.Log.i("jy", "mx ERROR " + what);

		// Errors are routed by which player raised them: current, preloaded, or an abandoned one
		// whose error ends playback.
		if(mMediaPlayer == player) {
			errorMainPlayer(player, what, extra, payload);

		} else if(mTempMediaPlayer == player) {
			errorPreparingPlayer(player, what, extra, payload);
		} else {
			// 放弃的播放器报错，只要error就结束
			mStates = States.Error;
			android.util.Log.e("jy", "mx onError abandon player error");
			if(mOnErrorListener != null) {
				mOnErrorListener.onError(this, ERROR_REQUEST_FAILED, 0);
			}
		}
		return true;
	}

	private void errorMainPlayer(IMediaPlayer player, int what, int extra,Object payload) {
		android.util.Log.i("jy", toString());
		switch(what) {
		// Load errors end playback; the listener receives ERROR_STREAM when the network is down
		// and ERROR_REQUEST_FAILED otherwise.
		case QMediaPlayer.ERROR_REQUEST:
			// 加载错误，解析失败不重连
			mStates = States.Error;
			if(NetWorkState.isNetworkAvailable(mContext)) {
				if(mOnErrorListener != null) {
					mOnErrorListener.onError(this, ERROR_REQUEST_FAILED, 0);
				}
			}else{
				if(mOnErrorListener != null) {
					mOnErrorListener.onError(this, ERROR_STREAM, 0);
				}
			}
			break;
		// A stream error with the network up reloads the current fragment at mCurrentMsec; without
		// network it ends in Error.
		case QMediaPlayer.ERROR_STREAM:
			//网络断开
			if(NetWorkState.isNetworkAvailable(mContext)) {
				android.util.Log.e("jy", "mx onError 1009 network available reseek");
				reloadCurrentSection();
			} else {
				android.util.Log.e("jy", "mx onError [main] 1009 network unavailable abort");
				mStates = States.Error;
				if(mOnErrorListener != null) {
					mOnErrorListener.onError(this, ERROR_STREAM, 0);
				}
			}			
			break;
		// Turns off GL rendering and reloads the current fragment; other error codes are ignored
		// and leave the state unchanged.
		case QMediaPlayer.ERROR_SURFACE:
			// surface错误
			android.util.Log.e("jy", "mx ERROR_SURFACE");
			QMediaPlayer.enableGLRender(false);
			reloadCurrentSection();
			break;
		default:
			break;
		}
	}

	private void errorPreparingPlayer(IMediaPlayer player, int what,
			int extra, Object payload) {
		android.util.Log.i("jy", "mx onError preparingPlayer " + what);
		// Up to five retries: errorCount goes 0 through 4 with a retry each, and the sixth error,
		// at 5, stops playback; without network nothing is reported and the failed player stays in
		// place.
		if(NetWorkState.isNetworkAvailable(mContext)) {
			if(errorCount < MAX_ERROR_COUNT) {
				errorCount++;
				release(mTempMediaPlayer);
				mTempMediaPlayer = getPreparedPlayer(mPosition + 1);
			} else {
				errorCount = 0;
				android.util.Log.e("jy", "mx onError prepare too much");
				stop();
				mStates = States.Error;
				if(mOnErrorListener != null) {
					mOnErrorListener.onError(this, ERROR_REQUEST_FAILED, 0);//超过最大次数
				}
			}
		} else {
			android.util.Log.e("jy", "mx onError [prepare] 1009 network unavailable abort");
		}
	}

	@Override
	public void onCompletion(IMediaPlayer player) {
		if(mHandler == null)
			return;
		android.util.Log.i("jy", "mx onCompletion " + this.toString());
		// Only the last fragment completes playback, and only from Started; its mCurrentMsec
		// becomes the total duration.
		if(mPosition == mFragmentCount - 1) {
			// 正在播放时才会回调完成
			if(mStates == States.Started) {
				mStates = States.PlaybackCompleted;
				mWakeLockHelper.stayAwake(false, mSurfaceHolder);
				mCurrentMsec = getMsecFromPosition(mFragmentCount - 1);
				release(mMediaPlayer);
				mMediaPlayer = null;
				if(mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(this);
				}
				mPlayerDoctor.end();
				android.util.Log.e("jy", mPlayerDoctor.toString());
			}
		} else {
			// 切换player
			release(mMediaPlayer);
			mPosition++;
			mMediaPlayer = mTempMediaPlayer;
			mTempMediaPlayer = null;
		}
	}

	@Override
	public void onBufferingUpdate(IMediaPlayer player, int percent, int bufferSize) {
		android.util.Log.i("jy", "mx onBufferingUpdate: " + player.hashCode() + ", " + percent + "%");
		if(mHandler == null)
			return;
		if(mStates == States.Error) {
			return;
		}
		// The first call only stamps the time; later changes in percent estimate speed, e.g.
		// bufferSize 200000 going from 20 to 30 % in 500 ms gives 20000 * 1000 / 500 = 40000 per
		// second.
		if (mDownloadTime == 0) {
			mDownloadTime = System.currentTimeMillis();
		} else if (percent != mDownloadPercent) {
			long currentTime = System.currentTimeMillis();
			int dlTime = (int) (currentTime - mDownloadTime);
			int currentBufferSize = bufferSize * (percent - mDownloadPercent) / 100;
			if (dlTime != 0) {
				mDownloadSpeed = currentBufferSize * 1000 / dlTime;
			}
			mDownloadPercent = percent;
			mDownloadTime = currentTime;
		}
		// At 100 % the speed state is cleared so the next buffering round starts fresh; at 0 % the
		// doctor records where buffering began.
		if(percent == 100) {
			mPlayerDoctor.endBuffer();
			mDownloadSpeed = 0;
			mDownloadPercent = 0;
			mDownloadTime = 0;
			mIsBufferring = false;
		} else {
			if(percent == 0) {
				mPlayerDoctor.beginBuffer(getCurrentPosition());
			}
			mIsBufferring = true;
		}
		if(mOnBufferingUpdateListener != null && !mIsLocalFile) {
			mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
		}
	}

	@Override
	public void onStreamEnd(IMediaPlayer player) {
		if(mHandler == null)
			return;
		android.util.Log.i("jy", "mx onStreamEnd " + this.toString());
		// When the current stream reports its end and a later fragment exists, that fragment
		// starts preparing now, and its onPrepared chains it as the next player.
		if (mPosition < mFragmentCount - 1) {
			mTempMediaPlayer = getPreparedPlayer(mPosition + 1);
			System.gc();
		}
	}

	@Override
	public void onVideoSizeChanged(IMediaPlayer player, int width, int height) {
		// Forwarded directly, without the mHandler check the other callbacks use.
		if(mOnVideoSizeChangedListener != null) {
			mOnVideoSizeChangedListener.onVideoSizeChanged(this, width, height);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	public void setOnSeekCompleteListener(OnSeekCompleteListener lsnr) {
		mOnSeekCompleteListener = lsnr;
	}
	public void setOnPositionChangeListener(OnPositionChangeListener lsnr) {
		mOnPositionChangeListener = lsnr;
	}
	public void setOnErrorListener(OnErrorListener lsnr) {
		mOnErrorListener = lsnr;
	}
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener lsnr) {
		mOnBufferingUpdateListener = lsnr;
	}
	public void setOnGetTimeListener(OnGetTimeListener lsnr) {
		mOnGetTimeListener = lsnr;
	}
	public void setOnCompletionListener(OnCompletionListener lsnr) {
		mOnCompletionListener = lsnr;
	}
	public void setOnPreparedListener(OnPreparedListener lsnr) {
		mOnPreparedListener = lsnr;
	}
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener lsnr) {
		mOnVideoSizeChangedListener = lsnr;
	}

	@Override
	public String toString() {
		return "MediaPlayerX [mMediaPlayer=" + mMediaPlayer + ", mTempMediaPlayer=" + mTempMediaPlayer + ", mStates="
				+ mStates + ", mUrlList=" + mUrlList + ", mLengthArray=" + Arrays.toString(mLengthArray)
				+ ", mFragmentCount=" + mFragmentCount + ", mPosition=" + mPosition + ", mSeekMsec=" + mSeekMsec
				+ ", mCurrentSeekMsec=" + mCurrentSeekMsec + ", mCurrentMsec=" + mCurrentMsec + ", mDownloadTime="
				+ mDownloadTime + ", mDownloadPercent=" + mDownloadPercent + ", mDownloadSpeed=" + mDownloadSpeed
				+ ", mIsSeeking=" + mIsSeeking + ", mIsBufferring=" + mIsBufferring + ", mIsLocalFile=" + mIsLocalFile
				+ ", mCanPrepare=" + mCanPrepare + "]";
	}

}
