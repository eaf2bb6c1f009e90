/*
 * Checks that VideoLengthHelper probes each fragment's duration, reports every item with its
 * index, and then reports the sum exactly once. A slowed list fixes the order of the reports. The
 * helper's private pool is read by reflection to show it shuts down on its own after the last
 * probe.
 */
package com.qihoo.qplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoLengthHelperTest {

    @Test
    public void reportsTheTotalOnceAfterEveryFragment() throws Exception {
        String folder = new File("src/test/resources/clips/folder").getAbsolutePath();
        final List<String> urls = Arrays.asList(folder + "/part1.mp4", folder + "/part2.mp4");
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // Hands out a later fragment only once the earlier ones are probed (or after 2 s).
        List<String> slowUrls = new AbstractList<String>() {
            @Override
            public String get(int index) {
                // Blocks get(index) until index results are recorded, for at most 400 x 5 ms = 2
                // s, so fragment 1 is handed out only after fragment 0 has reported.
                for (int i = 0; i < 400 && calls.size() < index; i++) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return urls.get(index);
            }

            @Override
            public int size() {
                return urls.size();
            }
        };
        VideoLengthHelper helper = new VideoLengthHelper(2);
        helper.setOnDurationObtainedListener(new VideoLengthHelper.OnDurationObtainedListener() {
            @Override
            public void onDurationObtained(int duration) {
                calls.add("total " + duration);
            }

            @Override
            public void onItemDurationObtained(int duration, int position) {
                calls.add(position + ": " + duration);
            }
        });
        helper.start(slowUrls, null);
        Field pool = VideoLengthHelper.class.getDeclaredField("threadPool");
        pool.setAccessible(true);
        // awaitTermination returns true only if the pool was already shut down and its tasks ended
        // within 10 s.
        assertTrue(((ExecutorService) pool.get(helper)).awaitTermination(10, TimeUnit.SECONDS));
        // part1 lasts 2000 ms and part2 1500 ms, so the total, which must come last, is 2000 +
        // 1500 = 3500.
        assertEquals(Arrays.asList("0: 2000", "1: 1500", "total 3500"), calls);
    }
}
