/*
 * Checks HttpRequest's request signing, and requestXstm's fetch against the MediaService from the
 * test stubs.
 */
package com.qihoo.qplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaService;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /**
     * Matches the appended tail: r and p, each 32 lowercase hex digits.
     */
    private static final Pattern TAIL = Pattern.compile("&r=([0-9a-f]{32})&p=([0-9a-f]{32})");

    @Test
    public void signatureCoversKeyRebuiltUrlAndSliceOfR() {
        String key = ReflectionHelpers.getStaticField(HttpRequest.Maker.class, "signKey");
        String signed = "http://media.example/movie/site?ismini=1&url=" + "a%20b";
        // The second URL has an extra parameter first, yet both must sign the same rebuilt URL,
        // which keeps only ismini and url and re-encodes %20 as +.
        for (String url : new String[] {signed, "http://media.example/movie/site?other=9&ismini=1&url=a%20b"}) {
            Matcher m = TAIL.matcher(HttpRequest.Maker.getMakerTails(url));
            assertTrue(m.matches());
            String r = m.group(1);
            // r's first hex digit picks where a 16-character slice of r starts: 'a' gives index
            // 10, so r.substring(10, 26) is signed; the largest digit, 15, still fits within 32
            // characters.
            int index = Character.digit(r.charAt(0), 16);
            String expected = HttpRequest.Maker.MD5Encode(key + "http://media.example/movie/site?ismini=1&url=a+b"
                    + r.substring(index, index + 16));
            assertEquals(url, expected, m.group(2));
        }
    }

    @Test
    public void requestXstmReadsGzipBodyOrGivesNull() throws Exception {
        HttpServer service = MediaService.start(new File("src/test/resources/clips"), 80);
        try {
            // The folder's playlist is expected back as JSON text that names the second part's
            // URL.
            String body = HttpRequest.requestXstm("http://media.example/movie/site?url=folder");
            JSONObject json = new JSONObject(body);
            assertEquals("folder", json.getString("title"));
            assertEquals("http://media.example/files/folder/part2.mp4",
                    json.getJSONArray("videos").getJSONObject(1).getString("url"));
        } finally {
            service.stop(0);
        }
        // Nothing listens on port 1, so the failed request gives null instead of throwing.
        assertNull(HttpRequest.requestXstm("http://localhost:1/movie/site?url=folder"));
    }
}
