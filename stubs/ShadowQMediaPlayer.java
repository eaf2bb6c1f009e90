/*
 * Stand-in for the native player engine: the maker's ffmpeg-based .so files behind
 * QMediaPlayer's native methods cannot be had here. This Robolectric shadow reads the real
 * duration and frame size of an MP4 file with isoparser and plays it on the main looper's clock
 * (SystemClock.uptimeMillis), sending the engine's events through QMediaPlayer's own
 * postEventFromNative. It decodes and renders nothing.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.qihoo.qplayer.QMediaPlayer", isInAndroidSdk = false)
public class ShadowQMediaPlayer {

    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_STREAM_END = 1007;

    @RealObject
    private Object mRealPlayer;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Object mWeakThis;
    private String mPath;
    private int mDuration;
    private int mWidth;
    private int mHeight;
    private long mFileBytes;
    /** Position when the clock last started or stopped; mStartedAt is -1 while it stands. */
    private long mPosition;
    private long mStartedAt = -1;
    private final Runnable mComplete = new Runnable() {
        @Override
        public void run() {
            mPosition = mDuration;
            mStartedAt = -1;
            post(MEDIA_PLAYBACK_COMPLETE, 0, 0);
        }
    };

    @Implementation
    protected void native_setup(Object weakThis) {
        mWeakThis = weakThis;
        ReflectionHelpers.setField(mRealPlayer, "mNativeContext", 1);
    }

    @Implementation
    protected void native_finalize() {
        ReflectionHelpers.setField(mRealPlayer, "mNativeContext", 0);
    }

    @Implementation
    protected void _setDataSource(String path, String[] keys, String[] values) {
        mPath = path;
    }

    @Implementation
    protected int prepareAsync(int arg) {
        stopClock();
        mPosition = 0;
        File file = new File(mPath);
        int[] info = probe(file);
        if (info == null) {
            post(MEDIA_ERROR, 0, 0);
        } else {
            mDuration = info[0];
            mWidth = info[1];
            mHeight = info[2];
            mFileBytes = file.length();
            post(MEDIA_SET_VIDEO_SIZE, mWidth, mHeight);
            post(MEDIA_PREPARED, 0, 0);
        }
        return 1;
    }

    /** Duration in ms, width and height of the first video track, or null if unreadable. */
    private static int[] probe(File file) {
        try (IsoFile iso = new IsoFile(file)) {
            MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            int[] info = {(int) (mvhd.getDuration() * 1000 / mvhd.getTimescale()), 0, 0};
            for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
                TrackHeaderBox tkhd = track.getTrackHeaderBox();
                if (info[1] == 0 && tkhd.getWidth() > 0) {
                    info[1] = (int) tkhd.getWidth();
                    info[2] = (int) tkhd.getHeight();
                }
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static String getVideoInfo(String path, String userAgent) {
        int[] info = probe(new File(path));
        return info == null ? "" : info[0] + "\n";
    }

    @Implementation
    protected int getDuration() {
        return mDuration;
    }

    @Implementation
    protected int getVideoWidth() {
        return mWidth;
    }

    @Implementation
    protected int getVideoHeight() {
        return mHeight;
    }

    @Implementation
    protected void _start() {
        mStartedAt = SystemClock.uptimeMillis();
        post(MEDIA_STREAM_END, 0, 0);
        scheduleCompletion();
    }

    @Implementation
    protected void _pause() {
        stopClock();
    }

    @Implementation
    protected void _stop() {
        stopClock();
    }

    @Implementation
    protected boolean isPlaying() {
        return mStartedAt >= 0;
    }

    @Implementation
    protected int nativeGetCurrentPosition() {
        return (int) position();
    }

    @Implementation
    protected void seekTo(int msec) {
        mPosition = Math.max(0, Math.min(msec, mDuration));
        if (mStartedAt >= 0) {
            mStartedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
        post(MEDIA_SEEK_COMPLETE, 0, 0);
        post(MEDIA_BUFFERING_UPDATE, 100, (int) mFileBytes);
    }

    @Implementation
    protected void _reset() {
        stopClock();
        mPath = null;
        mDuration = mWidth = mHeight = 0;
        mPosition = 0;
    }

    @Implementation
    protected void _release() {
        _reset();
    }

    private long position() {
        if (mStartedAt < 0) {
            return mPosition;
        }
        return Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mStartedAt);
    }

    private void stopClock() {
        mPosition = position();
        mStartedAt = -1;
        mHandler.removeCallbacks(mComplete);
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mComplete);
        mHandler.postDelayed(mComplete, mDuration - mPosition);
    }

    private void post(int what, int arg1, int arg2) {
        ReflectionHelpers.callStaticMethod(mRealPlayer.getClass().getClassLoader(),
                "com.qihoo.qplayer.QMediaPlayer", "postEventFromNative",
                ClassParameter.from(Object.class, mWeakThis), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, null));
    }
}
