/*
 * Drives QihooVideoView end to end under Robolectric with real clips from the test resources. The
 * tests cover local files, folders played as one timeline, seeks, transport states, the wake lock,
 * surface recreation, sizing, and playback through the MediaService. Each test builds a fresh view
 * in setUp, with a Recorder attached as controller and as every listener. Tests then advance the
 * main looper's virtual clock with idle or until, sleeping briefly so background threads can
 * progress. Tests that start the service on port 80 rely on tearDown to stop it, so the next test
 * can bind the port again.
 */
package com.qihoo.qplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;

import com.qihoo.qplayer.QHPlayerSDK;
import com.qihoo.qplayer.QihooMediaPlayer;
import com.qihoo.qplayer.QihooMediaPlayer.States;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaService;

@RunWith(RobolectricTestRunner.class)
public class QihooVideoViewTest {

    /**
     * An absolute path, so the player is given a full file path whatever the working directory.
     */
    static final String CLIPS = new File("src/test/resources/clips").getAbsolutePath();

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    Context mContext;
    QihooVideoView mView;
    Recorder mRecorder;
    HttpServer mService;

    /** Records what the view tells the app, as an app's controller and listeners. */
    static class Recorder implements IVideoViewController, QihooMediaPlayer.OnPreparedListener,
            QihooMediaPlayer.OnCompletionListener, QihooMediaPlayer.OnErrorListener,
            QihooMediaPlayer.OnPositionChangeListener, QihooMediaPlayer.OnBufferingUpdateListener {
        /**
         * -1 marks that setDuration has not been called yet.
         */
        int duration = -1;
        int width;
        int height;
        int completions;
        final List<Integer> positions = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();
        /**
         * Percentages from the controller's updateBuffer, compared with listenerBuffers from the
         * listener to show that both see the same sequence.
         */
        final List<Integer> buffers = new ArrayList<>();
        final List<Integer> listenerBuffers = new ArrayList<>();

        @Override public void onPrepared(QihooMediaPlayer mp) { width = mp.getVideoWidth(); height = mp.getVideoHeight(); }
        @Override public void onCompletion(QihooMediaPlayer mp) { completions++; }
        @Override public boolean onError(QihooMediaPlayer mp, int what, int extra) { errors.add(what); return true; }
        @Override public void onPlayPositionChanged(QihooMediaPlayer mp, int msec) { }
        @Override public void onBufferingUpdate(QihooMediaPlayer mp, int percent) { listenerBuffers.add(percent); }
        @Override public void setDuration(int msec) { duration = msec; }
        @Override public void updatePlayProgress(int progress) { positions.add(progress); }
        @Override public void updateBuffer(int percent) { buffers.add(percent); }
        @Override public void onError(int what) { }
        @Override public void show() { }
        @Override public void hide() { }
        @Override public void start() { }
        @Override public void pause() { }
        @Override public void showPrepareView() { }
        @Override public void hidePrepareView() { }
        @Override public void onDestroy() { }
        @Override public void setPlayerData(Object data) { }
        @Override public void setMediaPlayer(IMediaPlayerController controller) { }

        /**
         * Throws if no progress has been reported, so call it only after playback has run.
         */
        int lastPosition() {
            return positions.get(positions.size() - 1);
        }
    }

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The SDK is initialised before any view exists; sdkInitKeepsSettings reads these values
        // back.
        QHPlayerSDK.getInstance().init(mContext, "key");
        mView = new QihooVideoView(mContext);
        mRecorder = new Recorder();
        mView.setMediaController(mRecorder);
        mView.setOnPreparedListener(mRecorder);
        mView.setOnCompletetionListener(mRecorder);
        mView.setOnErrorListener(mRecorder);
        mView.setOnPositionChangeListener(mRecorder);
        mView.setOnBufferListener(mRecorder);
    }

    @After
    public void tearDown() {
        // Stopping the service frees port 80 for the next test that starts one.
        if (mService != null) {
            mService.stop(0);
        }
    }

    /** Runs the main looper's clock for ms, letting worker threads (duration probes) run too. */
    static void idle(long ms) {
        // Steps of 50 ms with a 5 ms real sleep each: idle(1200) is 24 steps and about 120 ms of
        // real time, and a remainder under 50 still takes a whole step.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep();
        }
    }

    /**
     * Runs only the tasks already due, without moving the clock, and retries up to 2000 times with
     * 5 ms sleeps, about 10 s of real time, before failing if the condition still does not hold.
     */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The tests expect setDataSource alone to start playback, so play waits for Started without
     * calling start.
     */
    void play(String path) {
        mView.setDataSource(path);
        until(() -> mView.getStates() == States.Started);
    }

    /**
     * Tells every callback on the view's fake holder that the surface exists, since Robolectric
     * creates no surface itself.
     */
    void surfaceCreated() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(mView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void sdkInitKeepsSettings() {
        QHPlayerSDK sdk = QHPlayerSDK.getInstance();
        assertEquals(mContext.getFilesDir().toString(), sdk.getFilePath());
        assertEquals("key", sdk.getPrivateKey());
        assertEquals("1", sdk.getVersionName());
    }

    @Test
    public void localFilePlaysToCompletionHoldingWakeLock() {
        play(CLIPS + "/single.mp4");
        // single.mp4 is 3000 ms long and 64x48.
        assertEquals(3000, mRecorder.duration);
        assertEquals(64, mRecorder.width);
        assertEquals(48, mRecorder.height);
        // The wake lock is held while playing and released on pause and on completion.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        idle(1200);
        // Two readings 600 ms apart show the position advancing with the virtual clock.
        int before = mRecorder.lastPosition();
        idle(600);
        assertTrue(mRecorder.lastPosition() > before);
        mView.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        mView.start();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // 2000 ms more carries the clip past its 3000 ms end, and the position is expected to stop
        // at exactly the duration.
        idle(2000);
        assertEquals(1, mRecorder.completions);
        assertEquals(States.PlaybackCompleted, mView.getStates());
        assertEquals(3000, mView.getCurrentPosition());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Starting after completion replays from the beginning, so a second completion needs the
        // full 3100 ms.
        mView.start();
        assertEquals(States.Started, mView.getStates());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        idle(3100);
        assertEquals(2, mRecorder.completions);
    }

    @Test
    public void folderPlaysAsOneTimeline() throws Exception {
        play(CLIPS + "/folder");
        // The folder's part1 (2000 ms) and part2 (1500 ms) make one 3500 ms duration.
        assertEquals(3500, mRecorder.duration);
        idle(2600);
        // After 2600 ms, playback is 600 ms into part2 and still Started, so the fragment boundary
        // reports no completion.
        assertTrue(mView.getCurrentPosition() > 2000);
        assertEquals(States.Started, mView.getStates());
        idle(1500);
        // 4100 ms of clock exceeds 3500, so there is exactly one completion and the position stops
        // at the end.
        assertEquals(1, mRecorder.completions);
        assertEquals(3500, mView.getCurrentPosition());
        // released while the fragments' durations are probed: the probe's pool ends too
        mView.setDataSource(CLIPS + "/folder");
        mView.release();
        // Reflection reaches the pool of the helper that probed the durations; awaitTermination is
        // true only once it has shut down.
        Object player = ReflectionHelpers.getField(mView, "mMediaPlayer");
        Object helper = ReflectionHelpers.getField(player, "mOldHelper");
        ExecutorService pool = ReflectionHelpers.getField(helper, "threadPool");
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void seeksWithinAcrossQueuedAndPastTheEnd() {
        play(CLIPS + "/folder");
        // 1000 ms falls in part1, and the reading must land within 200 ms of it after 100 ms of
        // clock.
        mView.seekTo(1000);
        idle(100);
        assertTrue(mView.getCurrentPosition() >= 1000 && mView.getCurrentPosition() < 1200);
        // 2500 is in part2 and is followed at once by 500; the position reads the pending first
        // target, and the later seek is applied after it.
        mView.seekTo(2500);
        mView.seekTo(500);
        assertEquals(2500, mView.getCurrentPosition());
        idle(100);
        assertTrue(mView.getCurrentPosition() >= 500 && mView.getCurrentPosition() < 700);
        // 2800 is 800 ms into part2, still short of the end, so there is no completion yet.
        mView.seekTo(2800);
        idle(100);
        assertTrue(mView.getCurrentPosition() >= 2800 && mView.getCurrentPosition() < 3000);
        assertEquals(0, mRecorder.completions);
        // Seeking beyond the 3500 ms total completes playback once.
        mView.seekTo(9000);
        idle(100);
        assertEquals(1, mRecorder.completions);
        assertEquals(States.PlaybackCompleted, mView.getStates());
    }

    @Test
    public void transportKeepsPositionAndStates() {
        play(CLIPS + "/single.mp4");
        idle(1000);
        // controllablePause freezes the position; calling it again keeps Paused rather than
        // toggling back to playing.
        mView.controllablePause();
        assertEquals(States.Paused, mView.getStates());
        int paused = mView.getCurrentPosition();
        idle(1000);
        assertEquals(paused, mView.getCurrentPosition());
        mView.controllablePause();
        assertEquals(States.Paused, mView.getStates());
        mView.start();
        idle(500);
        // 500 ms of clock, with 100 ms slack for the restart.
        assertTrue(mView.getCurrentPosition() >= paused + 400);
        assertTrue(mView.isPlaying());
        mView.stop();
        assertEquals(States.Stopped, mView.getStates());
        mView.reset();
        assertTrue(mView.isIdle());
        // pause and stop from the idle state are refused, and each is reported through onError,
        // the first as ERROR_STATE.
        mView.pause();
        mView.stop();
        assertEquals(2, mRecorder.errors.size());
        assertEquals(QihooMediaPlayer.ERROR_STATE, (int) mRecorder.errors.get(0));
        // A bare player throws instead: for start before a data source, and for setDataSource
        // after release has moved it to End.
        QihooMediaPlayer player = new QihooMediaPlayer(mContext);
        assertThrows(IllegalStateException.class, player::start);
        player.release();
        assertEquals(States.End, player.getState());
        assertThrows(IllegalStateException.class, () -> player.setDataSource("/x.mp4"));
    }

    @Test
    public void surfaceResumesUnless3GAndRecoversFromBackup() throws Exception {
        // A temporary copy can be renamed away and back without touching the shared clip.
        File clip = mTemp.newFile("a.mp4");
        Files.copy(new File(CLIPS, "single.mp4").toPath(), clip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        play(clip.getPath());
        mView.pause();
        // A new surface resumes a paused video unless set3G(true) was called, in which case the
        // video stays Paused.
        surfaceCreated();
        assertEquals(States.Started, mView.getStates());
        mView.pause();
        mView.set3G(true);
        surfaceCreated();
        assertEquals(States.Paused, mView.getStates());
        mView.start();
        idle(1600);
        // backup runs at about 1600 ms; then the file is hidden, and a seek past the end followed
        // by start drives the view into Error.
        mView.backup();
        File away = new File(mTemp.getRoot(), "away");
        assertTrue(clip.renameTo(away));
        mView.seekTo(9000);
        idle(100);
        mView.start();
        idle(100);
        assertEquals(States.Error, mView.getStates());
        assertTrue(away.renameTo(clip));
        // With the file restored, surface creation recovers from the backup, and playback resumes
        // near 1600 ms (between 1500 and 1800), not at the seek target.
        surfaceCreated();
        until(() -> mView.getStates() == States.Started);
        idle(100);
        assertTrue(mView.getCurrentPosition() >= 1500 && mView.getCurrentPosition() < 1800);
    }

    @Test
    public void missingFileReportsRequestFailedOrStreamWhenOffline() {
        // With a network present, a missing file is reported as ERROR_REQUEST_FAILED.
        mView.setDataSource(CLIPS + "/missing.mp4");
        idle(100);
        assertEquals(QihooMediaPlayer.ERROR_REQUEST_FAILED, (int) mRecorder.errors.get(0));
        assertEquals(States.Error, mView.getStates());
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the same failure report ERROR_STREAM instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        mView.setDataSource(CLIPS + "/missing.mp4");
        idle(100);
        assertEquals(QihooMediaPlayer.ERROR_STREAM, (int) mRecorder.errors.get(1));
    }

    @Test
    public void measuresVideoIntoLandscapeBounds() {
        // The numbers treat (480, 800) as an 800 x 480 landscape box and fit the video to its
        // height: 64x48 gives 480 x 64/48 = 640 wide, and 48x64 gives 480 x 48/64 = 360.
        mView.initVideoWidAndHeight(480, 800);
        play(CLIPS + "/single.mp4");
        mView.measure(0, 0);
        assertEquals(640, mView.getMeasuredWidth());
        assertEquals(480, mView.getMeasuredHeight());
        play(CLIPS + "/portrait.mp4");
        mView.measure(0, 0);
        assertEquals(360, mView.getMeasuredWidth());
        assertEquals(480, mView.getMeasuredHeight());
        // In a 1000 x 300 box the portrait clip is again limited by the height: 300 x 48/64 = 225.
        mView.resetVideoWidAndHeight(1000, 300);
        mView.measure(0, 0);
        assertEquals(225, mView.getMeasuredWidth());
        assertEquals(300, mView.getMeasuredHeight());
    }

    @Test
    public void onlineFolderPlaysThroughTheMediaService() throws Exception {
        mService = MediaService.start(new File(CLIPS), 80);
        // The two-argument setDataSource asks the service for a playlist, and this name is
        // expected to give the same 3500 ms two-part timeline as the local folder.
        mView.setDataSource("site", "folder");
        until(() -> mView.getStates() == States.Started);
        assertEquals(3500, mRecorder.duration);
        idle(2200);
        assertTrue(mView.getCurrentPosition() > 2000);
        // Seeks back into part1 and then across into part2, waiting with until because network
        // loads take real time.
        mView.seekTo(1000);
        until(() -> mView.getCurrentPosition() < 2000);
        mView.seekTo(3000);
        until(() -> mView.getCurrentPosition() >= 3000);
        idle(1000);
        assertEquals(1, mRecorder.completions);
        assertEquals(3500, mView.getCurrentPosition());
        // released while the playlist request runs: the request's thread ends without failing
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            mView.setDataSource("site", "folder");
            mView.release();
            // Waits up to 1 s of real time for a failure, and the finally block restores the
            // previous handler.
            for (int i = 0; i < 100 && uncaught.isEmpty(); i++) {
                Thread.sleep(10);
            }
            idle(50);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }

    @Test
    public void unknownNameReportsRequestFailed() throws Exception {
        mService = MediaService.start(new File(CLIPS), 80);
        // A name the service does not know ends in ERROR_REQUEST_FAILED.
        mView.setDataSource("site", "nothing-here");
        until(() -> !mRecorder.errors.isEmpty());
        assertEquals(QihooMediaPlayer.ERROR_REQUEST_FAILED, (int) mRecorder.errors.get(0));
    }

    @Test
    public void networkUrlPlaysWhileBuffering() throws Exception {
        mService = MediaService.start(new File(CLIPS), 80);
        play("http://localhost/files/single.mp4");
        assertEquals(3000, mRecorder.duration);
        // Buffering starts below 100 percent and ends at 100, with the controller and the listener
        // given identical sequences.
        assertTrue(mRecorder.buffers.get(0) < 100);
        assertEquals(100, (int) mRecorder.buffers.get(mRecorder.buffers.size() - 1));
        assertEquals(mRecorder.buffers, mRecorder.listenerBuffers);
        // 3100 ms of clock plays the whole 3000 ms stream to one completion.
        idle(3100);
        assertEquals(1, mRecorder.completions);
    }
}
