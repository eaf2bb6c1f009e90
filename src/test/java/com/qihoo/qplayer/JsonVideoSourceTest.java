/*
 * Checks how JsonVideoSource turns playlist JSON into its URL, length and header results.
 */
package com.qihoo.qplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonVideoSourceTest {

    @Test
    public void readsFragmentsDurationsAndHeaders() {
        JsonVideoSource source = new JsonVideoSource("{\"title\":\"t\",\"header\":{\"Referer\":\"r\",\"X-N\":5},"
                + "\"videos\":[{\"url\":\"http://a/1\",\"duration\":2.5},{\"duration\":1,\"url\":\"http://a/2\"}]}");
        assertEquals(Arrays.asList("http://a/1", "http://a/2"), source.getUrls());
        // Durations arrive in seconds and may be fractional: 2.5 becomes 2500 ms and 1 becomes
        // 1000, whatever order the keys appear in.
        assertEquals(Arrays.asList(2500, 1000), source.getVideoLength());
        assertEquals("r", source.getHeader().get("Referer"));
        // A numeric header value is expected back as the string "5".
        assertEquals("5", source.getHeader().get("X-N"));
    }

    @Test
    public void m3u8HasNoLengths() {
        JsonVideoSource source = new JsonVideoSource(
                "{\"isM3U8\":true,\"videos\":[{\"url\":\"http://a/1.m3u8\",\"duration\":3}]}");
        assertEquals(Arrays.asList("http://a/1.m3u8"), source.getUrls());
        // With isM3U8 set, the URL is kept but no length is, even though a duration of 3 is given.
        assertTrue(source.getVideoLength().isEmpty());
    }

    @Test
    public void unparsableOrEmptyJsonGivesEmptyLists() {
        // Unparsable text, a missing videos array and an empty one all give three empty results,
        // even when a header object is present.
        for (String json : new String[] {"not json", "{\"title\":\"x\",\"header\":{\"a\":\"b\"}}", "{\"videos\":[]}"}) {
            JsonVideoSource source = new JsonVideoSource(json);
            assertTrue(json, source.getUrls().isEmpty());
            assertTrue(json, source.getVideoLength().isEmpty());
            assertTrue(json, source.getHeader().isEmpty());
        }
    }
}
