/*
 * Exercises AppMediaPlayer reuse after reset, and QMediaPlayer's background download of a library
 * file into the app's files directory, which is recorded in the ffmpeg_path preferences.
 */
package com.qihoo.qplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MediaService;

@RunWith(RobolectricTestRunner.class)
public class QMediaPlayerTest {

    static final String CLIPS = new File("src/test/resources/clips").getAbsolutePath();

    @Test
    public void seekPastTheEndWithoutCallbackThenResetTakesANewSource() {
        AppMediaPlayer player = new AppMediaPlayer();
        player.setDataSource(CLIPS + "/single.mp4");
        // Seeks past the end of the 3000 ms clip before preparing and with no listener set; reset
        // must then still accept a new source.
        player.seekTo(5000);
        player.reset();
        player.setDataSource(CLIPS + "/portrait.mp4");
        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        // The portrait clip's 48x64 size proves the second source replaced the first, which is
        // 64x48.
        assertEquals(48, player.getVideoWidth());
        assertEquals(64, player.getVideoHeight());
    }

    @Test
    public void libraryDownloadReplacesTheFileAndNamesNoFailedOne() throws Exception {
        // Serves the clips folder on port 80, so a plain localhost URL reaches single.mp4.
        HttpServer service = MediaService.start(new File(CLIPS), 80);
        try {
            Context context = RuntimeEnvironment.getApplication();
            SharedPreferences settings = context.getSharedPreferences("ffmpeg_path", Context.MODE_PRIVATE);
            // Downloads twice from cleared settings, so the second pass must overwrite the file
            // written by the first.
            for (int i = 0; i < 2; i++) {
                settings.edit().clear().commit();
                QMediaPlayer.loadLibraryFromUrl(context, "http://localhost/files/single.mp4");
                // Polls up to 500 times at 10 ms, about 5 s, because the download finishes on
                // another thread.
                for (int wait = 0; wait < 500 && !settings.contains("fileName"); wait++) {
                    Thread.sleep(10);
                }
                assertEquals("single.mp4", settings.getString("fileName", null));
            }
            assertEquals(new File(CLIPS, "single.mp4").length(), new File(context.getFilesDir(), "single.mp4").length());
            settings.edit().clear().commit();
            // A failed download must leave no fileName entry; the fixed 1 s wait gives it time to
            // fail.
            QMediaPlayer.loadLibraryFromUrl(context, "http://localhost/files/missing.so");
            Thread.sleep(1000);
            assertFalse(settings.contains("fileName"));
        } finally {
            service.stop(0);
        }
    }
}
