/*
 * Wraps a native media engine in an API shaped like Android's MediaPlayer. The Java state in
 * mStates guards every public call and throws IllegalStateException when a call comes in the wrong
 * state, while native methods do the decoding and rendering. Native code reports back through
 * postEventFromNative, which queues a Message on EventHandler. handleMessage then updates mStates,
 * drives the AudioTrack the native side asks for, and calls the listeners on the handler's looper
 * thread. The expected order is setDataSource, prepareAsync, onPrepared, then start, pause or
 * stop, and finally reset or release.
 */
package com.qihoo.qplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Media player backed by a native ffmpeg based library.
 * <p>
 * Events posted from native code are dispatched to the registered
 * listeners through an {@link EventHandler}.
 */
class QMediaPlayer {

    /**
     * Java-side mirror of the playback lifecycle. Each public control method checks it before
     * calling native code and sets it afterwards. handleMessage moves it to Prepared,
     * PlaybackCompleted or Error as native events arrive.
     */
    static private enum States {
        Idle,
        Initialized,
        Preparing,
        Prepared,
        Started,
        Paused,
        Stopped,
        PlaybackCompleted,
        Error,
        End
    };

    private static boolean nativeLibReady = false;
    private static final String TAG = "gkm MediaPlayer"; 

    /**
     * Set once by setDisplay and not replaced afterwards. It is used to keep the screen on, to
     * resize for new video sizes and to hand the surface to native code again.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Bound to the creating thread's looper, or else the main looper. It is null only when neither
     * exists, and then postEventFromNative drops every native event.
     */
    private EventHandler mEventHandler;
    /**
     * Created by setWakeMode. Until that call it stays null, and stayAwake only records the flag
     * and updates the screen-on state.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * The screen is kept on only while both this preference and mStayAwake are true;
     * updateSurfaceScreenOn combines them.
     */
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;
    /**
     * Not assigned anywhere in this Java code; handleMessage drops every event while it reads 0.
     */
    private int mNativeContext;
    private States mStates = States.Idle;


    /**
     * Event codes sent from native code in the what field of postEventFromNative. handleMessage
     * switches on them, and codeToMsg names them for logging. Codes from 1000 up ask Java to drive
     * the AudioTrack or report buffering, stream and surface conditions.
     */
    private static final int MEDIA_NOP = 0; // interface test message
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_TIMED_TEXT = 99;
    private static final int MEDIA_ERROR = 100;
    /**
     * Public, but handleMessage has no case for it, so an event with this code reaches the default
     * branch and is only logged.
     */
    public static final int MEDIA_ERROR_NETWORK = 101;
    private static final int MEDIA_INFO = 200;
    private static final int MEDIA_AUDIO_PAUSE = 1000;
    private static final int MEDIA_AUDIO_STOP = 1001;
    private static final int MEDIA_AUDIO_PLAY = 1002;
    private static final int MEDIA_AUDIO_FLUSH = 1003;
    private static final int MEDIA_AUDIO_OPEN = 1004;
    private static final int MEDIA_BUFFING_BEGIN = 1005;
    private static final int MEDIA_BUFFING_END = 1006;
    private static final int MEDIA_STREAM_END = 1007;
    private static final int MEDIA_STREAM_ERROR = 1009; 
    private static final int MEDIA_SURFACE_ERROR = 1010; 
	private static final int MEDIA_VIDEO_PIC_NOT_LOCKED = 3001;
	private static final int MEDIA_VIDEO_PLAYBACK_SLOW = 3002;
	
	/**
	 * Values passed as the what argument of OnErrorListener.onError. MEDIA_ERROR maps to
	 * ERROR_REQUEST, MEDIA_STREAM_ERROR to ERROR_STREAM and MEDIA_SURFACE_ERROR to ERROR_SURFACE.
	 */
	public static final int ERROR_REQUEST        = 0; // error occur when request a request. eg: request remote data endpoint failed.
	public static final int ERROR_STREAM   = 1; // error occur in datastream.
    public static final int ERROR_SURFACE        = 2; // error occur when render on surface.
	
    /**
     * Chunk size for the copy loop in loadLibraryFromUrl: 1024 * 512 = 524288 bytes at most per
     * read.
     */
    private static final int BUFFER_SIZE = 1024 * 512;          // 0.5M
    /**
     * Connection and socket read timeouts in milliseconds for getHttpClient, 5 * 1000 = 5000 ms
     * each.
     */
    private static final int REQUEST_TIMEOUT = 5 * 1000;// 5秒
    private static final int SO_TIMEOUT = 5 * 1000;     // 5秒
    private final int SDK_VERSION = Build.VERSION.SDK_INT;


	// check it's a Froyo or later device
	private static boolean isFroyoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	private static boolean isGingerbreadOrLater(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
	private static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	private static boolean isICSOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	private static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	/**
	 * PCM output for decoded audio. newAudioTrack creates it on MEDIA_AUDIO_OPEN, and the
	 * MEDIA_AUDIO_* events and start, pause and stop drive it. release frees it and sets it back
	 * to null.
	 */
	private AudioTrack mAudio = null;

    /** Unspecified media player info.
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;

    public static final int MEDIA_INFO_STARTED_AS_NEXT = 2;

    /** The player just pushed the very first video frame for rendering.
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    /**
     * Passed through as arg1 of MEDIA_INFO to OnInfoListener. handleMessage checks only
     * MEDIA_INFO_VIDEO_TRACK_LAGGING, and only to leave it out of the log.
     */
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;
    public static final int MEDIA_INFO_TIMED_TEXT_ERROR = 900;

	/**
	 * Static switch handed straight to the native renderer. loadLibrary calls it with false right
	 * after native_init.
	 */
	public static void enableGLRender(boolean isEnabled) { native_setrender(isEnabled); }
	private static native void native_setrender(boolean onoff);

    /**
     * Instantiates an audio track
     *
     * @param channelCount channel count
     */
    private AudioTrack newAudioTrack(int sampleRate, int channelCount) {
        Log.i("jy", "gkm (" + hashCode() + ") newAudioTrack");
        int bufferSize = 0;
        // The parameter is reused to hold the channel mask. A count of 1 selects CHANNEL_OUT_MONO,
        // and any other count, including 0 or 6, selects CHANNEL_OUT_STEREO.
        channelCount = (channelCount==1)?AudioFormat.CHANNEL_OUT_MONO:AudioFormat.CHANNEL_OUT_STEREO;
        try
        {
			// A track left over from an earlier MEDIA_AUDIO_OPEN is stopped and released first, so
			// only one track is ever held in mAudio.
			if (null != mAudio) {
				mAudio.stop();
				mAudio.release();
				mAudio = null;
			}
			// The track uses the platform's minimum buffer size for 16-bit PCM at the requested
			// rate and mask.
			bufferSize=  AudioTrack.getMinBufferSize(sampleRate, channelCount, AudioFormat.ENCODING_PCM_16BIT);
            mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelCount, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        }
        catch (Exception e)
        {
            // If building the track at the requested rate throws, it is rebuilt at 44100 Hz with
            // the same mask. A failure here propagates to the MEDIA_AUDIO_OPEN case, which logs
            // it.
            e.printStackTrace();
            bufferSize = AudioTrack.getMinBufferSize(44100, channelCount, AudioFormat.ENCODING_PCM_16BIT);
            mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, channelCount, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        }
        // The track goes to native code only once it is fully built, whichever branch built it.
        audioTrackReady(mAudio);

        return mAudio;
    }
    private native void audioTrackReady(AudioTrack mAudio);

    /**
     * Each audio helper does nothing while no track exists. They run for MEDIA_AUDIO_* events and
     * also from start, pause and stop, so a track opened later misses earlier calls.
     */
    private void audioPause() {
        Log.i("jy", "gkm (" + hashCode() + ") audioPause");
        if ( mAudio != null )
            mAudio.pause();
    }

    private void audioStop() {
        Log.i("jy", "gkm (" + hashCode() + ") audioStop");
        if ( mAudio != null )
            mAudio.stop();
        Log.i(TAG, "audioStop!");
    }

    private void audioPlay() {
        Log.i("jy", "gkm (" + hashCode() + ") audioPlay!");
    	if( mAudio != null ) {
			mAudio.play();
		} else {
			Log.d(TAG, "Error,audioPlay not found mAudio");
		}
    }
            
	private void audioFlush() {
        Log.i("jy", "gkm (" + hashCode() + ") audioFlush!");
        if ( mAudio != null )
            mAudio.flush();
    }

    /**
     * Called by setVideoSurface right after a non-null surface is handed over; its int result is
     * not used.
     */
    private static native int surfaceReady();

    @SuppressLint("NewApi")
    public static String getNativeLibraryDir(Context context)
    {
        // A null context gives null. Above Froyo the result is ApplicationInfo.nativeLibraryDir;
        // on Froyo and older it is the lib folder under dataDir.
        if (context == null)
        {
            return null;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            return context.getApplicationInfo().nativeLibraryDir;
        }
        else
        {
            return context.getApplicationInfo().dataDir + "/lib";
        }
    }
    
    /**
     * Initializes the native player with the ffmpeg library matching the CPU features.
     */
    public static void loadLibrary() {

        // Picks the library name from CPU flags. ARMv7 with NEON gives ffmpeg-armeabi-v7a-neon,
        // ARMv7 without NEON gives ffmpeg-armeabi-v7a and ARMv6 gives ffmpeg-armeabi. Any other
        // CPU returns before native_init, so this method then initializes nothing and leaves GL
        // rendering untouched.
        CpuUtils.CpuInfo cpu = CpuUtils.getCpuInfo();
        String cpuType = null;
        if(cpu.hasArmV7) {
            if(cpu.hasNeon) {
                cpuType = "-v7a-neon";
            } else {
            	cpuType = "-v7a";
            }
        } else if(cpu.hasArmV6) {
        	cpuType = "";
        } else {
        	// the library exists only for ARMv6 and ARMv7
        	return;
        }
        
        // The directory gets a trailing slash before it is passed. The three-argument native_init
        // adds an empty libsuffix, and the SDK level goes along as version.
        native_init(QHPlayerSDK.getInstance().getFilePath() + "/", "ffmpeg-armeabi" + cpuType, Build.VERSION.SDK_INT);

        enableGLRender(false);
    }
    
    /**
	 * 通过URL加载库 
	 * @param context
	 * @param url
	 * @return
	 */
	public static boolean loadLibraryFromUrl(final Context context,
			String url) {
		boolean result = false;
		// Takes everything after the last slash: a URL ending in /libs/libx.so gives libx.so. A
		// URL with no slash is used whole, since lastIndexOf returns -1 and substring starts at 0.
		final String fileName = url.substring(url.lastIndexOf("/")+1);
		// The download runs on a new thread and the method returns result at once, before any
		// network I/O finishes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream is = getFromUrl(url);	//执行URL请求 
					// getFromUrl returns null for any status other than 200, and then nothing is
					// written or saved.
					if (is != null) {
						OutputStream out = openFile(context, fileName);		//打开缓存文件处理流
						if (out != null) {
							byte[] buffer = new byte[BUFFER_SIZE];
							int count = -1;
							// Copies in chunks of up to BUFFER_SIZE bytes until read returns -1 at
							// end of stream.
							while ((count = is.read(buffer)) != -1) {
								out.write(buffer, 0, count);
							}
							out.close();
							//保存该路径
							saveFilePath(context, fileName);
						}
					} 
					if (is != null) is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		return result;
	}
	
	//文件保存成功
	private static boolean saveFilePath(Context context, String fileName) {
		// Stores the name under key fileName in the private preferences file ffmpeg_path,
		// replacing any earlier name. It returns the result of commit.
		SharedPreferences settings = context.getSharedPreferences("ffmpeg_path", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("fileName", fileName);
		if (editor.commit()) {
			return true;
		} else {
			return false;
		}
	}
	
	//文件处理流
	private static OutputStream openFile(Context context, String fileName) {
		OutputStream outputStream = null;
		try {
			// Opens the file in the app's private files directory, truncating an existing file of
			// the same name. It returns null if the file cannot be opened.
			outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return outputStream;
	}
	
	/**
	 * Any failure, including the 5000 ms timeouts set in getHttpClient, is rethrown as a plain
	 * Exception with a fixed message. A response other than 200 returns null instead of throwing.
	 */
	private static InputStream getFromUrl(String url) throws Exception {
		InputStream inputStream = null;
		try {
			HttpClient httpclient = getHttpClient();
	        HttpGet httpRequest = new HttpGet(url);
	        HttpResponse httpResponse = httpclient.execute(httpRequest);		//执行网络连接 
	        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        	inputStream = httpResponse.getEntity().getContent();
	        }
		} catch (Exception e) {
			throw new Exception("连接不到网络");
		}
        
		return inputStream;
	}
    
	//设置超时时间
    private static HttpClient getHttpClient() {
		// Both the connect and the read timeout are 5000 ms, so a stalled server ends the
		// background download with an exception instead of blocking it indefinitely.
		BasicHttpParams httpParameters = new BasicHttpParams();
		
        HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
         
        return new DefaultHttpClient(httpParameters);
	}
 
    /**
     * Loads the qhplayer library in the specified path.
     *
     * @param path The path of the library.
     */
    private static final native int native_init(String path, String libsuffix, String name, int version); 
    /**
     * Overload that passes an empty libsuffix to the four-argument native method; loadLibrary uses
     * this form.
     */
    private static int native_init(String path, String name, int version) {
    return native_init(path, "", name, version);
    }
    
    private final native void native_setup(Object qplayer_this);
    private final native void native_finalize(); 

    /**
     * Default constructor.
     * <p>
     * When done with the QPlayer, you should call {@link #release()}, to free
     * the resources.
     * </p>
     */
    public QMediaPlayer() {
        Log.i("jy", "gkm new player: " + hashCode());
        Looper looper;
        // Events are delivered on the creating thread's looper when it has one, otherwise on the
        // main thread. Listener callbacks therefore run there and not on native threads.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        // Native code receives a WeakReference rather than this, so its handle does not keep the
        // player reachable. postEventFromNative drops events once the player has been collected.
        native_setup(new WeakReference<QMediaPlayer>(this));
    }

        @Override 
    protected void finalize() { 
        // Releases a held wake lock if the player is collected without release(); native resources
        // and the AudioTrack are not touched here.
        Log.i("jy", "gkm (" + hashCode() + ") finalize");
        if ( this.mWakeLock != null )
            this.mWakeLock.release();
    }




    public void setDataSource(Context context, Uri uri)
            throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException {
        Log.i("jy", "gkm (" + hashCode() + ") setDataSource: " + uri);
        setDataSource(context, uri, null);
    }   

    public void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException {
        Log.i("jy", "gkm (" + hashCode() + ") setDataSource: " + uri);
        // A URI with no scheme or with the file scheme is opened by its path. Any other scheme is
        // passed as the full URI string together with the headers.
        final String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            setDataSource(uri.getPath());
            return;
        }

       
        Log.d(TAG, "Couldn't open file on client side, trying server side");

        setDataSource(uri.toString(), headers);
    }

    public void setDataSource(String path) {
        Log.i("jy", "gkm (" + hashCode() + ") setDataSource: " + path);
        setDataSource(path, null, null);
    }
    
    public void setDataSource(String path, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        Log.i("jy", "gkm (" + hashCode() + ") setDataSource: " + path);
        String[] keys = null;
        String[] values = null;

        // Headers are flattened into two parallel arrays in the map's iteration order, so keys[i]
        // pairs with values[i]. With no headers both arrays stay null.
        if (headers != null) {
            keys = new String[headers.size()];
            values = new String[headers.size()];

            int i = 0;
            for (Map.Entry<String, String> entry: headers.entrySet()) {
                keys[i] = entry.getKey();
                values[i] = entry.getValue();
                ++i;
            }
        }
        setDataSource(path, keys, values);
    }

    private void setDataSource(String path, String[] keys, String[] values) {
    	// Only an Idle player accepts a source, so a second call needs reset() in between. The
    	// state moves to Initialized only if the native call returns without throwing.
    	if (mStates == States.Idle) {
    		_setDataSource(path, keys, values);
    		mStates = States.Initialized;
            } else {
    		throw new IllegalStateException("setDataSource error State: " + mStates);
            }
    }

    private native void _setDataSource(String path, String[] keys, String[] values) ;


    private static void postEventFromNative(Object qplayer_ref, int what,
            int arg1, int arg2, Object obj) {
        // Static entry point called from native code. It resolves the weak reference and drops the
        // event if the player was collected or has no handler. Otherwise it queues the event so
        // handleMessage runs it on the handler's looper, in arrival order.
        QMediaPlayer mp = (QMediaPlayer) ((WeakReference) qplayer_ref).get();
        if (mp == null) {
            return;
        }
     
        if (mp.mEventHandler != null) {
            Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.mEventHandler.sendMessage(m);
        }
    }
    
  
    /**
     * Each callback interface is invoked from handleMessage on the handler thread, with this
     * player as its first argument.
     */
    public interface OnPreparedListener
    {
    	void onPrepared(QMediaPlayer qplayer);
    }
    
    public interface OnCompletionListener
    {
    	void onCompletion(QMediaPlayer qplayer);
    }
    
    /**
     * percent is arg1 for MEDIA_BUFFERING_UPDATE, 0 for MEDIA_BUFFING_BEGIN and 100 for
     * MEDIA_BUFFING_END; extra is always arg2.
     */
    public interface OnBufferingUpdateListener
    {
    	/**
    	 * 
    	 * @param qplayer
    	 * @param percent
    	 * @param extra
    	 */
    	void onBufferingUpdate(QMediaPlayer qplayer, int percent, int extra);
    }
    
    public interface OnSeekCompleteListener
    {
    	void onSeekComplete(QMediaPlayer qplayer);
    }
    
    /**
     * width and height are arg1 and arg2 of MEDIA_SET_VIDEO_SIZE. The listener hears every report,
     * even when the size is unchanged.
     */
    public interface OnVideoSizeChangedListener
    {
    	/**
    	 * 
    	 * @param qplayer
    	 * @param width
    	 * @param height
    	 */
    	void onVideoSizeChanged(QMediaPlayer qplayer, int width, int height);
    }

    /**
     * Called on MEDIA_STREAM_END, which neither changes mStates nor counts as playback completion.
     */
    public interface OnStreamEndListener
    {
    	void onStreamEnd(QMediaPlayer qplayer);
    }
    
    /**
     * <p>
     * 监听视频播放结束
     */
	private OnCompletionListener mOnCompletionListener;
    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnPreparedListener(OnPreparedListener listener)
    {
    	mOnPreparedListener = listener;
    }
    /**
     * Register a callback to be invoked when the end of a media source
     * has been reached during playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnCompletionListener(OnCompletionListener listener)
    {
    	mOnCompletionListener = listener;
    }
    /**
     * Register a callback to be invoked when the status of a network
     * stream's buffer has changed.
     *
     * @param listener the callback that will be run.
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
    {
    	mOnBufferingUpdateListener = listener;
    }
    /**
     * Register a callback to be invoked when a seek operation has been
     * completed.
     *
     * @param listener the callback that will be run
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
    {
    	mOnSeekCompleteListener = listener;
    }
    /**
     * Register a callback to be invoked when the video size is
     * known or updated.
     *
     * @param listener the callback that will be run
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
    {
    	mOnVideoSizeChangedListener = listener;
    }
	

    public void prepareAsync() {
        Log.i("jy", "gkm (" + hashCode() + ") prepareAsync");
        int ret;
    	// Allowed only from Initialized or Stopped, so a stopped player can be prepared again
    	// without setting a new source.
    	if ((mStates == States.Initialized) || (mStates == States.Stopped)) {
            // Clearing the cached size makes the first MEDIA_SET_VIDEO_SIZE after preparing count
            // as a change whenever the new size is not 0 by 0, so the surface gets resized.
            mVideoWidth = 0;
            mVideoHeight = 0;
            ret = prepareAsync(0);
            // A native result of 0 means failure: the state becomes Error at once and MEDIA_ERROR
            // is queued, so onError arrives later on the handler thread. Because the state is
            // already Error, that handler skips stop(). On success the state stays Preparing until
            // MEDIA_PREPARED.
            if( ret == 0 ) {
            	mEventHandler.sendEmptyMessage(MEDIA_ERROR);
            	mStates = States.Error;
            } else {
            	mStates = States.Preparing;
            }
        } else {
            throw new IllegalStateException("prepareAsync " + mStates);
        }
        
    }

    private native int prepareAsync(int arg);

    public void setDisplay(SurfaceHolder sh) {
    	Log.i("jy", "gkm (" + hashCode() + ") setDisplay " + sh);
        // only the first holder is taken
        if (mSurfaceHolder == null) {
            mSurfaceHolder = sh;
            setVideoSurface(mSurfaceHolder);
            updateSurfaceScreenOn();
        }
    }
    /**
     * When using SurfaceView, you can call setScreenOnWhilePlaying()
     * to have the screen kept on while playing a video.
     * The screen will go into a normal timeout after playing stops.
     *
     * @param screenOn Supply true to keep the screen on, false to allow it to
     * turn off normally.
     */
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // An unchanged value returns early. A true value without a holder is still stored and
        // takes effect once setDisplay supplies a holder.
        if (mScreenOnWhilePlaying != screenOn) {
            if (screenOn && mSurfaceHolder == null) {
                Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    @SuppressLint("Wakelock")
    private void stayAwake(boolean awake) {
        // Without a lock from setWakeMode only the flag and the screen-on state change. The isHeld
        // checks avoid acquiring twice or releasing a lock that is not held.
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }
   
    private void updateSurfaceScreenOn() {
        // Keeps the screen on only while both flags are true; with no holder nothing happens.
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }
  
    /** image format of used surface
     */
    static int mSurfaceImageFormat = 0;
    /**
     * Static, so the value is shared by every player instance. It reads 0 until set, and within
     * this class only the getter reads it.
     */
    public static void setSurfaceImageFormat(int format) {Log.v(TAG, "set mSurfaceImageFormat" +format); mSurfaceImageFormat = format;}
    public static  int getSurfaceImageFormat() {Log.v(TAG, "get mSurfaceImageFormat" +mSurfaceImageFormat); return mSurfaceImageFormat;}


    public static native void cleanSurface();
    
    
    private static native void _setVideoSurface(Surface surface);
    /**
     * Static and tied to no instance. A null holder detaches the native surface. A real surface is
     * handed over and then signalled with surfaceReady. handleMessage calls this again after a
     * size change.
     */
    public static void setVideoSurface(SurfaceHolder sh) {
        if (sh == null) {
            _setVideoSurface(null);
        } else {
            _setVideoSurface(sh.getSurface());
        surfaceReady(); // tell the native side the surface can be used
        }
    }

    /**
     * Returns the width of the video.
     *
     * @return the width of the video
     */
    public native int  getVideoWidth();

    /**
     * Returns the height of the video.
     *
     * @return the height of the video
     */
    public native int getVideoHeight();

    /**
     * boolean
     * Checks whether the QPlayer is playing.
     *
     * @return true if currently playing, false otherwise
     */
    public native boolean isPlaying();

    /**
     * Seeks to specified time position.
     * @param msec the offset in milliseconds from the start to seek to
     * @throws IllegalStateException if the internal player engine has not been
     * initialized or has been released.
     */
    public native void seekTo(int msec) throws IllegalStateException;

    private native int nativeGetCurrentPosition();

    /**
     * int  Gets the current playback position.
     * 
     * @return the current position in milliseconds, or 0 when neither
     * started nor paused
     */
    public int getCurrentPosition() {
        // Outside Started and Paused this returns 0 without asking native code, so Prepared,
        // Stopped and PlaybackCompleted all read 0.
        if (mStates != States.Paused && mStates != States.Started) {
            return 0;
        }
        return nativeGetCurrentPosition();
    }

    /**
     * int Gets the duration of the file.
     *
     * @return the duration in milliseconds
     */
    public native int getDuration();

    /**
     * Starts or resumes playback. If playback had previously been paused,
     * playback will continue from where it was paused.
     */
    public void start() {
        Log.i("jy", "gkm (" + hashCode() + ") start()" + mStates);
        // Legal from Prepared, Started, Paused and PlaybackCompleted. While already Started it
        // only refreshes the wake lock. Otherwise the native engine starts before the AudioTrack
        // plays, and audioPlay only logs if no track exists yet.
        if ((mStates == States.Prepared) || (mStates == States.Started) || 
                (mStates == States.Paused) || (mStates == States.PlaybackCompleted)) {
            stayAwake(true);
            if (mStates != States.Started) {
            	Log.i("jy", "gk native_start");
                _start();
                audioPlay();
            }
            mStates = States.Started;
        } else{
          throw new IllegalStateException("start " + mStates);
        }
        
    }


    /** Starts playback and seeks to the given position when not yet started.
     * 
     * @see #start()
     */
    public void start(int begin) {
        Log.i("jy", "gkm (" + hashCode() + ") start(" + begin + ")" + mStates);
        // Same states as start(). The seek is issued only on a real transition, after native start
        // and audio play, so begin is ignored when the player is already Started.
        if ((mStates == States.Prepared) || (mStates == States.Started) || 
                (mStates == States.Paused) || (mStates == States.PlaybackCompleted) ) {
            stayAwake(true);
            if (mStates != States.Started) {
                _start();
                audioPlay();
                seekTo(begin);
            }
            mStates = States.Started;
        } else{
                throw new IllegalStateException("start "+ mStates);
        }

    }

    /**
     * Stops playback.
     *
     * @throws IllegalStateException if the player is not in a state that can be stopped.
     */
    public void stop() {
        Log.i("jy", "gkm (" + hashCode() + ") stop() " + mStates);
        // Also allowed while Preparing. The wake lock is dropped, the native engine stops, then
        // the AudioTrack stops. The resulting Stopped state lets prepareAsync run again.
        if ((mStates == States.Preparing) || (mStates == States.Prepared) || (mStates == States.Started) 
           || (mStates == States.Paused) || (mStates == States.PlaybackCompleted) ) {
            Log.i("jy", "gkm (" + hashCode() + ") stop inner");
            stayAwake(false);
            _stop();
            audioStop();
            mStates = States.Stopped;
        } else{
                throw new IllegalStateException("stop " + mStates);
        }
    }
    private native void _start() throws IllegalStateException;
    private native void _stop() throws IllegalStateException;
    
    /**
     * Pauses playback. Call start() to resume.
     * 
     * @throws IllegalStateException if the player is not in a state that can be paused.
     */
    public void pause() {
        Log.i("jy", "gkm (" + hashCode() + ") time pause()");
        // Allowed from Started, Paused or PlaybackCompleted, and a repeated pause calls native
        // pause again. Paused is the state start resumes from, and it blocks the automatic restart
        // on MEDIA_BUFFING_END.
        if (mStates == States.Started || (mStates == States.Paused) || (mStates == States.PlaybackCompleted)) {
            stayAwake(false);
            _pause();
            audioPause();
            mStates = States.Paused;
        } else {
               throw new IllegalStateException("pause " + mStates);
        }
     
    }
    private native void _pause() throws IllegalStateException;




    /**
     * Set the low-level power management behavior for this QPlayer.
     *
     * @param context the Context to use
     * @param mode    the power/wake mode to set
     * @see android.os.PowerManager
     */
    @SuppressLint("Wakelock")
	public void setWakeMode(Context context, int mode) {
        // Replaces any earlier lock and carries over whether it was held, so changing the mode
        // during playback keeps the device awake. ON_AFTER_RELEASE is always added to the mode.
        boolean washeld = false;

        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode|PowerManager.ON_AFTER_RELEASE, QMediaPlayer.class.getName());
        // Not reference-counted, so one release undoes any number of acquires, and stayAwake's
        // isHeld checks stay consistent.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    /**
     * Releases resources associated with this QPlayer object.
     */
    public void release() {
        Log.i("jy", "gkm (" + hashCode() + ") release");
        // The wake lock and screen-on flag are dropped and the listeners cleared before native
        // teardown, so events still queued find no listeners. The End state makes later start,
        // stop, pause, prepareAsync and setDataSource calls throw.
        stayAwake(false);         	
        mStates = States.End;
        updateSurfaceScreenOn();
        mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;

        mOnErrorListener = null;
        mOnInfoListener  = null;
        mOnVideoSizeChangedListener = null;
        // The AudioTrack is released in Java before _release and native_finalize tear down the
        // native player.
        if (mAudio != null)
        {
            Log.i("jy", "trying to release audio track " + this);
            mAudio.release();
            mAudio = null;
            Log.i("jy", "audio track release " + this);
        }
        _release();
        native_finalize();
        Log.i("jy", "gkm release " + this);
    }

    private native void _release();

    private native void _reset();
    /**
     * Resets the native player and drops pending events.
     */
    public void reset() {
        Log.i("jy", "gkm (" + hashCode() + ") time reset");
        // Returns to Idle so setDataSource is legal again. removeCallbacksAndMessages(null)
        // discards every queued event, so no listener fires for the old source. The AudioTrack,
        // surface holder and listeners are kept.
        stayAwake(false);
        _reset();
        mStates = States.Idle;
        // make sure none of the listeners get called anymore
        mEventHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Last size seen from MEDIA_SET_VIDEO_SIZE, reset to 0 by prepareAsync. It is used only to
     * skip resizing the surface when a size repeats.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
      * Interface definition of a callback to be invoked when there
      * has been an error during an asynchronous operation.
      */
     public interface OnErrorListener
     {
         /**
          * Called to indicate an error.
          *
          * @param qplayer the QPlayer the error pertains to
          * @param what one of ERROR_REQUEST, ERROR_STREAM, ERROR_SURFACE
          * @param extra an extra code, specific to the error
          * @param info extra object sent with the error
          * @return True if the method handled the error, false if it didn't.
          */
         boolean onError(QMediaPlayer qplayer, int what, int extra, Object info);
     }

     /**
      * Interface definition of a callback to be invoked to communicate some
      * info and/or warning about the media or its playback.
      */
     public interface OnInfoListener
     {
    	 /**
    	  * what is the event's arg1 and extra its arg2. handleMessage ignores the returned value.
    	  */
    	 public boolean onInfo(QMediaPlayer qplayer, int what, int extra);
     }
     private OnErrorListener mOnErrorListener;
     /**
      * Register a callback to be invoked when an error has happened
      * during an asynchronous operation.
      *
      * @param listener the callback that will be run
      */
     public void setOnErrorListener(OnErrorListener listener)
     {
    	 mOnErrorListener = listener;
     }
     private OnInfoListener mOnInfoListener;
     /**
      * Register a callback to be invoked when an info/warning is available.
      *
      * @param listener the callback that will be run
      */
     public void setOnInfoListener(OnInfoListener listener)
     {
    	 mOnInfoListener = listener;
     }
     
     private OnStreamEndListener mOnStreamEndListener;
     public void setOnStreamEndListener(OnStreamEndListener listener){
         mOnStreamEndListener = listener;
     }

     /**
      * Started from handleMessage on MEDIA_PLAYBACK_COMPLETE, before this player's completion
      * listener runs. It must already be Prepared, Paused or PlaybackCompleted by then, or its
      * start() throws IllegalStateException.
      */
     private QMediaPlayer mNextMediaPlayer;
     /**
      * Sets the QPlayer object that is started when the current one has
      * completed playback.
      * 
      * @param next
      */
    public void setNextMediaPlayer(QMediaPlayer next)
    {
        mNextMediaPlayer = next;
    }
   
    // 当应用需要设置播放内核参数的时候，用这个
    private native void nativeSetParameter(String parameter, String value);
    /**
     * Forwards the name and value to the native engine unchanged.
     */
    public void setParameter(String parameter, String value) {
    	nativeSetParameter(parameter, value);
    }
    public String getParameterString(String parameter) {
    	return parameter;
    }
    private boolean mIsFastPlayMode = false;
    public  void setFastPlayMode(boolean flag) {
        // Keeps the flag for getFastPlayMode and sends 1 or 0 to the native engine.
        mIsFastPlayMode = flag;
        if(mIsFastPlayMode)
            nativeSetFastPlayMode(1);
        else
            nativeSetFastPlayMode(0);
    }

    public boolean getFastPlayMode() {
        return mIsFastPlayMode;
    }

    private native void nativeSetFastPlayMode(int enable);

    
    /**
     * Inner class, so besides mMediaPlayer it reads the outer player's fields directly. Both refer
     * to the same player, since the constructor passes this.
     */
    @SuppressLint("HandlerLeak")
    private class EventHandler extends Handler
    {
        private QMediaPlayer mMediaPlayer;
        public EventHandler(QMediaPlayer mp, Looper looper) {
            super(looper);
            mMediaPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i("jy", "gkm (" + QMediaPlayer.this.hashCode() + ") handleMessage: " + codeToMsg(msg.what));
            // Every event, audio commands included, is dropped while mNativeContext reads 0.
            if (mMediaPlayer.mNativeContext == 0) {
                Log.w(TAG, "mediaplayer went away with unhandled events");
                return;
            }
            switch(msg.what) {
            case MEDIA_NOP: // interface test message - ignore
                break;

            case MEDIA_PREPARED:
                // The only place the state becomes Prepared, so start() called before this event
                // arrives throws.
                mStates = States.Prepared;
                Log.e("dddddddddd jy", "handleMessage ****");
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mMediaPlayer);
                }
                return;

            case MEDIA_PLAYBACK_COMPLETE:
                Log.i(TAG, "MEDIA_PLAYBACK_COMPLETE (" + msg.arg1+","+msg.arg2 + ")");
            	// The state is set to PlaybackCompleted first, then the next player starts, then
            	// the completion listener runs, then the wake lock is dropped. Because
            	// PlaybackCompleted permits start, the listener may restart playback, but the wake
            	// lock is released right after it returns.
            	mStates = States.PlaybackCompleted;
            	if(null != mNextMediaPlayer) {
            		mNextMediaPlayer.start();
            		Log.i(TAG, "MEDIA_PLAYBACK_COMPLETE Next Play(" + msg.arg1+","+msg.arg2 + ")");
            	}
                if (mOnCompletionListener != null)
                    mOnCompletionListener.onCompletion(mMediaPlayer);
                Log.i(TAG, "MEDIA_PLAYBACK_COMPLETE (" + msg.arg1+","+msg.arg2 + ")");
                stayAwake(false);
                return;

            case MEDIA_BUFFERING_UPDATE:
                if (mOnBufferingUpdateListener != null)
                    mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, msg.arg1, msg.arg2);
                else {
                    Log.i("jy", "gkm mOnBufferingUpdateListener is null: " + QMediaPlayer.this.hashCode());
                }
               return;

            case MEDIA_SEEK_COMPLETE:
				Log.e("jy", "gkm (" + QMediaPlayer.this.hashCode() + ") onSeekComplete");
                if (mOnSeekCompleteListener != null)
                    mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);
                else {
                    Log.i("jy", "gkm mOnSeekCompleteListener is null: " + QMediaPlayer.this.hashCode());
                }
                return;

            case MEDIA_SET_VIDEO_SIZE:
                // The surface is resized and handed over again only when the size changes.
                // Example: after prepareAsync the cache is 0 by 0, so 640 by 360 resizes, and a
                // second 640 by 360 only reaches the listener.
                if ((mVideoWidth != msg.arg1) || (mVideoHeight != msg.arg2)) {
                    mVideoWidth = msg.arg1;
                    mVideoHeight = msg.arg2;
                    Log.i("jy", "videoSizeChanged: " + mVideoWidth + ", " + mVideoHeight);
                    if( mSurfaceHolder != null ) {
                        Log.v(TAG, "resize video frame:" + msg.arg1 + " " + msg.arg2);
                        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
                            setVideoSurface(mSurfaceHolder);
                    }
                }
                if (mOnVideoSizeChangedListener != null)
                    mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, msg.arg1, msg.arg2);
                return;

            case MEDIA_ERROR:
                Log.e("jy", "gkm (" + QMediaPlayer.this.hashCode() + ") MEDIA_ERROR (" + msg.arg1+","+msg.arg2 + ") ");
				// stop() is skipped in Stopped, Error and Initialized, where it would throw. arg2
				// goes to onError as extra and obj as info, while arg1 is only logged.
				if (mStates != States.Stopped && mStates != States.Error && mStates != States.Initialized) {
					stop();
				}
				mStates = States.Error;
				if (null != mOnErrorListener) {
					mOnErrorListener.onError(mMediaPlayer, ERROR_REQUEST, msg.arg2, msg.obj);
				}
                stayAwake(false);
                return;

            case MEDIA_INFO:
                // Lag reports skip the log line but still reach the info listener.
                if (msg.arg1 != MEDIA_INFO_VIDEO_TRACK_LAGGING) {
                    Log.i(TAG, "Info (" + msg.arg1 + ","+msg.arg2 + ")");
                }
                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(mMediaPlayer, msg.arg1, msg.arg2);
                }
                return;

            case MEDIA_TIMED_TEXT:
                // do nothing
                break;
            case MEDIA_AUDIO_PAUSE:
                audioPause();
                break;
            case MEDIA_AUDIO_STOP:
                audioStop();
                break;
            case MEDIA_AUDIO_PLAY:
            	audioPlay();
                break;
            case MEDIA_AUDIO_FLUSH:
                audioFlush();
                break;
            // arg1 is the sample rate and arg2 the channel count. If even the 44100 Hz fallback
            // throws, the exception is logged here.
            case MEDIA_AUDIO_OPEN:
                Log.v(TAG, "JNI send_msg_out call");
                try {
                     newAudioTrack(msg.arg1,msg.arg2);
                } catch (Exception e) {
                     Log.v(TAG, "parse init faild" + e.toString());
                }
                break;
            // Buffering begin and end reuse the buffering listener, with percent 0 and 100 instead
            // of arg1.
            case MEDIA_BUFFING_BEGIN:
                Log.e(TAG, "MEDIA_BUFFING_BEGIN message type " + msg.what);
                Log.i("当前的状态为:", "" + mStates);
                if (mOnBufferingUpdateListener != null)
                    mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, 0, msg.arg2);
                else {
                    Log.i("jy", "gkm mOnBufferingUpdateListener is null: " + QMediaPlayer.this.hashCode());
                }
                break;
            case MEDIA_BUFFING_END:
                Log.e(TAG, "MEDIA_BUFFING_END message type " + msg.what);
                // After buffering ends, playback is started again unless the state is Paused. In
                // states where start() throws, such as Preparing or Error, the exception is
                // swallowed and the listener still gets 100.
                try{
                    if(mStates != States.Paused)
                        mMediaPlayer.start();	
            }catch(Exception e)
            {
               
            }
                if (mOnBufferingUpdateListener != null)
                    mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, 100, msg.arg2);
                else {
                    Log.i("jy", "gkm mOnBufferingUpdateListener is null: " + QMediaPlayer.this.hashCode());
                }
                break;
            case MEDIA_STREAM_END:
                Log.e("jy", "gkm (" + QMediaPlayer.this.hashCode() + ") MEDIA_STREAM_END");
                if (mOnStreamEndListener != null)
                    mOnStreamEndListener.onStreamEnd(mMediaPlayer);
                break;
             // Same handling as MEDIA_ERROR, reported as ERROR_STREAM; here only stop() drops the
             // wake lock, when it runs.
             case MEDIA_STREAM_ERROR:
                if (mStates != States.Stopped && mStates != States.Error && mStates != States.Initialized) {
                    stop();
                }
                mStates = States.Error;
                if (null != mOnErrorListener) {
                    mOnErrorListener.onError(mMediaPlayer, ERROR_STREAM, msg.arg2, msg.obj);
                }
                break;
             // Same handling as MEDIA_STREAM_ERROR, reported as ERROR_SURFACE.
             case MEDIA_SURFACE_ERROR:
                if (mStates != States.Stopped && mStates != States.Error && mStates != States.Initialized) {
                    stop();
                }
                mStates = States.Error;
                if (null != mOnErrorListener) {
                    mOnErrorListener.onError(mMediaPlayer, ERROR_SURFACE, msg.arg2, msg.obj);
                }
                break;
            case MEDIA_VIDEO_PIC_NOT_LOCKED:
            	// Switches the holder to RGB_565 and lets its size follow the layout again,
            	// undoing any setFixedSize from a size change.
            	mSurfaceHolder.setFormat(PixelFormat.RGB_565);
                mSurfaceHolder.setSizeFromLayout();
                break;
            case MEDIA_VIDEO_PLAYBACK_SLOW:
            	break;
            default:
                Log.e(TAG, "Unknown message type " + msg.what);
            }
        }
    }


    
	private OnPreparedListener mOnPreparedListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;


	public boolean isHardwareDecodeing()
	{
		return true;
	}

	private String codeToMsg(int code)
	{
		// Names event codes for log lines only; codes without a case read unknow.
		switch(code)
		{
		case MEDIA_NOP: return "MEDIA_NOP";// interface test message
		case MEDIA_PREPARED: return "MEDIA_PREPARED";
		case MEDIA_PLAYBACK_COMPLETE: return "MEDIA_PLAYBACK_COMPLETE";
		case MEDIA_BUFFERING_UPDATE: return "MEDIA_BUFFERING_UPDATE";
		case MEDIA_SEEK_COMPLETE: return "MEDIA_SEEK_COMPLETE";
		case MEDIA_SET_VIDEO_SIZE: return "MEDIA_SET_VIDEO_SIZE";
		case MEDIA_TIMED_TEXT: return "MEDIA_TIMED_TEXT";
		case MEDIA_ERROR: return "MEDIA_ERROR";
		case MEDIA_ERROR_NETWORK: return "MEDIA_ERROR_NETWORK";
		case MEDIA_INFO: return "MEDIA_INFO";
		case MEDIA_AUDIO_PAUSE: return "MEDIA_AUDIO_PAUSE";
		case MEDIA_AUDIO_STOP: return "MEDIA_AUDIO_STOP";
		case MEDIA_AUDIO_PLAY: return "MEDIA_AUDIO_PLAY";
		case MEDIA_AUDIO_FLUSH: return "MEDIA_AUDIO_FLUSH";
		case MEDIA_AUDIO_OPEN: return "MEDIA_AUDIO_OPEN";
		case MEDIA_BUFFING_BEGIN: return "MEDIA_BUFFING_BEGIN";
		case MEDIA_BUFFING_END: return "MEDIA_BUFFING_END";
		case MEDIA_STREAM_END: return "MEDIA_STREAM_END";
		case MEDIA_STREAM_ERROR: return "MEDIA_STREAM_ERROR";
		case MEDIA_VIDEO_PIC_NOT_LOCKED: return "MEDIA_VIDEO_PIC_NOT_LOCKED";
		case MEDIA_VIDEO_PLAYBACK_SLOW: return "MEDIA_VIDEO_PLAYBACK_SLOW";
		default: return "unknow";
		}
	}

    public static void detachDisplay(){
        // Detaches the native surface, but no player's mSurfaceHolder is cleared, so setDisplay on
        // an existing player still ignores new holders.
        detachSurface();
    }
    private static native void detachSurface();
    /**
     * Static query by file name and key that needs no player instance.
     */
    public static native String getVideoInfo(String inputMediaFileName, String key);
    
    @Override
	public String toString() {
		return "GKMediaPlayer [mSurfaceHolder="
				+ mSurfaceHolder + ", mStates=" + mStates + ", mVideoWidth="
				+ mVideoWidth + ", mVideoHeight=" + mVideoHeight + ", mNextMediaPlayer="
				+ mNextMediaPlayer + "]";
	}

}
