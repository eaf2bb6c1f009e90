/*
 * Tests three network helpers against fixed inputs and a local HttpServer. ResponseReader must
 * read gzipped and plain entities alike, and AesUtil must reverse AES/ECB encryption. HttpFetcher
 * must send a User-Agent built from the SDK's private key and a signed query.
 */
package com.qihoo.qplayer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.qihoo.qplayer.QHPlayerSDK;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {

    /**
     * Wraps a body in a 200 OK HTTP/1.1 response with no Content-Encoding header, so the reader
     * must tell gzip apart from plain text by the bytes alone.
     */
    private static BasicHttpResponse response(byte[] body) {
        BasicHttpResponse res = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        res.setEntity(new ByteArrayEntity(body));
        return res;
    }

    @Test
    public void gzipAndPlainBodiesReadAlike() throws Exception {
        // The non-ASCII text checks that the bytes are decoded as UTF-8 after unzipping.
        String text = "{\"title\":\"视频\"}";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(zipped);
        gz.write(text.getBytes("UTF-8"));
        gz.close();
        assertEquals(text, ResponseReader.readResponse(response(zipped.toByteArray())));
        assertEquals(text, ResponseReader.readResponse(response(text.getBytes("UTF-8"))));
    }

    /**
     * The password's bytes are the AES key, so they must be 16, 24 or 32 bytes long; the cipher
     * text is returned Base64 encoded.
     */
    private static String encrypt(String text, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.DEFAULT);
    }

    @Test
    public void aesDecryptReversesEcbEncryption() throws Exception {
        assertEquals("agent text", AesUtil.decrypt(encrypt("agent text", "0123456789abcdef"), "0123456789abcdef"));
    }

    @Test
    public void fetchSendsSignedRequestWithAppUserAgent() throws Exception {
        // The private key is the app name in encrypted form; the User-Agent assertion expects the
        // library to decrypt it back to TestApp.
        QHPlayerSDK.getInstance().init(RuntimeEnvironment.getApplication(), encrypt("TestApp", "YOUR_AES_KEY_16B"));
        // Only 5.1.1 is expected to reach the header, as VersionFormatter keeps just digits and
        // dots.
        ShadowBuild.setVersionRelease("5.1.1-beta");
        final String[] seen = new String[2];
        // Port 0 lets the system pick a free port; the handler records the header and the query it
        // receives.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen[0] = exchange.getRequestHeaders().getFirst("User-Agent");
            seen[1] = exchange.getRequestURI().getQuery();
            byte[] body = "answer".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/movie/site?url=folder";
            assertEquals("answer", HttpFetcher.fetch(url));
        } finally {
            server.stop(0);
        }
        assertEquals("TestApp/1 Android/5.1.1 QIHU", seen[0]);
        // The original query comes first, then r and p, each 32 lowercase hex digits.
        assertTrue(seen[1], seen[1].matches("url=folder&r=[0-9a-f]{32}&p=[0-9a-f]{32}"));
    }
}
