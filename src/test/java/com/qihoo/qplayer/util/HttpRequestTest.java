package com.qihoo.qplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private static final Pattern TAIL = Pattern.compile("&r=([0-9a-f]{32})&p=([0-9a-f]{32})");

    @Test
    public void signatureCoversKeyRebuiltUrlAndSliceOfR() {
        String key = ReflectionHelpers.getStaticField(HttpRequest.Maker.class, "hashCode");
        String signed = "http://media.example/movie/site?ismini=1&url=" + "a%20b";
        for (String url : new String[] {signed, "http://media.example/movie/site?other=9&ismini=1&url=a%20b"}) {
            Matcher m = TAIL.matcher(HttpRequest.Maker.getMakerTails(url));
            assertTrue(m.matches());
            String r = m.group(1);
            int index = Character.digit(r.charAt(0), 16);
            String expected = HttpRequest.Maker.MD5Encode(key + "http://media.example/movie/site?ismini=1&url=a+b"
                    + r.substring(index, index + 16));
            assertEquals(url, expected, m.group(2));
        }
    }
}
