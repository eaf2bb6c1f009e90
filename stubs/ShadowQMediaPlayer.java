/*
 * Stand-in for the native player engine: the maker's ffmpeg-based .so files behind
 * QMediaPlayer's native methods cannot be had here. This Robolectric shadow reads the real
 * duration and frame size of an MP4 file (a local one, or one it downloads from an http URL on a
 * worker thread, reporting the share read) with isoparser and plays it on the main looper's clock
 * (SystemClock.uptimeMillis), sending the engine's events through QMediaPlayer's own
 * postEventFromNative. prepareAsync answers 0, that preparing could not start, for a local file
 * that does not exist. It decodes and renders nothing.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * prepareAsync probes the source and then posts the video size and prepared, or an error. A local
 * file is probed at once; an http URL is first downloaded on a worker thread, using the headers
 * that _setDataSource and nativeSetParameter stored as request headers. Position is mPosition plus
 * the uptime since mStartedAt, capped at the duration. _start and seekTo keep this clock running,
 * while _pause, _stop and _release freeze it. A main-looper runnable marks completion when the
 * remaining time runs out. Every event goes through post with the weak reference saved by
 * native_setup. getVideoInfo probes a source the same way and returns the duration in ms plus a
 * newline, or an empty string.
 */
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
    private final Map<String, String> mHeaders = new HashMap<String, String>();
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
        for (int i = 0; keys != null && i < keys.length; i++) {
            mHeaders.put(keys[i], values[i]);
        }
    }

    @Implementation
    protected void nativeSetParameter(String parameter, String value) {
        mHeaders.put(parameter, value);
    }

    @Implementation
    protected int prepareAsync(int arg) {
        stopClock();
        mPosition = 0;
        if (!mPath.startsWith("http") && !new File(mPath).isFile()) {
            return 0;
        }
        if (mPath.startsWith("http")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    read(download(mPath, mHeaders, ShadowQMediaPlayer.this));
                }
            }).start();
        } else {
            read(new File(mPath));
        }
        return 1;
    }

    private void read(File file) {
        int[] info = file == null ? null : probe(file);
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
    }

    /**
     * Downloads url to a temporary file, posting the percent read and the total after each chunk
     * when a player is given; null when the download fails.
     */
    private static File download(String url, Map<String, String> headers, ShadowQMediaPlayer player) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            long total = connection.getContentLengthLong();
            File file = File.createTempFile("qplayer", ".mp4");
            file.deleteOnExit();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                long read = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    read += count;
                    if (player != null) {
                        player.post(MEDIA_BUFFERING_UPDATE, (int) (read * 100 / total), (int) total);
                    }
                }
            }
            return file;
        } catch (IOException e) {
            return null;
        }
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
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", userAgent);
        File file = path.startsWith("http") ? download(path, headers, null) : new File(path);
        int[] info = file == null ? null : probe(file);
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
    protected void _release() {
        stopClock();
        mPath = null;
        mHeaders.clear();
        mDuration = mWidth = mHeight = 0;
        mPosition = 0;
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
