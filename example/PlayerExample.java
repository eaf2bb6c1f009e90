/*
 * Drives PlayerActivity under Robolectric: it copies the system properties into the intent,
 * simulates surface creation, and advances the main looper until playback finishes or a time limit
 * passes.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Runs the example under Robolectric: mvn -q test -Dtest=PlayerExample -Dpath=FILE_OR_FOLDER_OR_URL,
 * or -Dwebsite=SITE -Durl=NAME for the media service.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

	@Test
	public void play() throws Exception {
		// An unset property becomes a null extra, so with no website property the activity falls
		// back to path.
		Intent intent = new Intent().putExtra("path", System.getProperty("path"))
				.putExtra("website", System.getProperty("website")).putExtra("url", System.getProperty("url"));
		PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.mVideoView).getFakeSurfaceHolder();
		// Robolectric creates no surface itself, so each registered callback is told the surface
		// exists.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Defaults to 15 s of looper time, stepped in 100 ms slices; the short real sleep in each
		// step lets the player's threads run.
		long limit = Long.getLong("seconds", 15) * 1000;
		for (long ms = 0; ms < limit && !activity.mFinished; ms += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(2);
		}
		System.out.println(activity.mFinished ? "player: done" : "player: stopped after " + limit / 1000 + " s");
	}
}
