package com.qihoo.qplayer.net;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {

    private static BasicHttpResponse response(byte[] body) {
        BasicHttpResponse res = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        res.setEntity(new ByteArrayEntity(body));
        return res;
    }

    @Test
    public void gzipAndPlainBodiesReadAlike() throws Exception {
        String text = "{\"title\":\"视频\"}";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(zipped);
        gz.write(text.getBytes("UTF-8"));
        gz.close();
        assertEquals(text, ResponseReader.readResponse(response(zipped.toByteArray())));
        assertEquals(text, ResponseReader.readResponse(response(text.getBytes("UTF-8"))));
    }

    @Test
    public void aesDecryptReversesEcbEncryption() throws Exception {
        String password = "0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"));
        String encrypted = Base64.encodeToString(cipher.doFinal("agent text".getBytes()), Base64.DEFAULT);
        assertEquals("agent text", AesUtil.decrypt(encrypted, password));
    }
}
