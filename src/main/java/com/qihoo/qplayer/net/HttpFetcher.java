/*
 * Performs a signed HTTP GET and returns the response body as text. fetch asks UrlSigner for a
 * query suffix built from a timestamp hash and the url's ismini and url parameters, appends it to
 * the url and passes the result to request. request sends it with a gzip Accept-Encoding header,
 * 50-second timeouts and a user agent built from a decrypted SDK key, the SDK version name and the
 * OS release. ResponseReader decodes the body, and any exception yields null.
 */
package com.qihoo.qplayer.net;

import android.net.Uri;
import android.os.Build;

import com.qihoo.qplayer.QHPlayerSDK;

import java.net.URLEncoder;
import java.security.MessageDigest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 发送Http请求获取服务器返回结果
 */
public final class HttpFetcher {

    public static String fetch(String url) {
        // 对url进行数字签名，获取签名结果
        final String signedResult = UrlSigner.sign(url);
        // 拼接成一个完整的签名URL字符串
        final String request = url + signedResult;
        return request(request);
    }

    private static String request(String url) {
        String ver = null;
        HttpUriRequest request = null;
        HttpResponse httpResponse = null;
        ClientConnectionManager conn;
        String ua;
        try {
            request = new HttpGet(url);
            request.addHeader("Accept-Encoding", "gzip");
            DefaultHttpClient httpClient = new DefaultHttpClient();
            conn = httpClient.getConnectionManager();
            // 设置超时时间
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 50000);
            // Both the connect timeout and the socket read timeout are 50000 ms.
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 50000);
            // 如果存在版本号
            ver = Build.VERSION.RELEASE;
            if (null != ver) {
                // The release string is passed through VersionFormatter before it is substituted
                // into the user agent.
                ver = VersionFormatter.format(ver);
            }
            // 设置UA
            ua = AesUtil.decrypt(QHPlayerSDK.getInstance().getPrivateKey(),"YOUR_AES_KEY_16B") + "/" + QHPlayerSDK.getInstance().getVersionName() + " Android/OSVer QIHU";
            // The literal OSVer token in the user agent is replaced by whatever the formatter
            // returned, giving "... Android/<ver> QIHU".
            ua = ua.replace("OSVer", ver);
            HttpProtocolParams.setUserAgent(httpClient.getParams(), ua);
            HttpParams params = httpClient.getParams();
            // A thread-safe connection manager is built over the first client's scheme registry
            // and params, and a second client built on it executes the request.
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, conn.getSchemeRegistry());
            try {
                httpResponse = new DefaultHttpClient(manager, params).execute(request);
                return ResponseReader.readResponse(httpResponse);
            } finally {
                // The shutdown runs in finally, after the body has been read, so the manager's
                // connections are released even when reading throws.
                manager.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the "&r=...&p=..." signature suffix; its only state is the static sign key.
     */
    final static class UrlSigner {
        // url签名密钥
        private static byte[] keyBytes = {
                'Y', 'O', 'U', 'R', '_',
                'S', 'I', 'G', 'N', '_',
                'K', 'E', 'Y'};

        private static String signKey = new String(keyBytes);

        /**
         * 对给定的url做数字签名，返回签名内容
         * <p/>
         * 签名算法说明：
         * 1. 先获得当前系统时间，做md5生成r
         * 2. 按r的首字符确定起点，从r中截取16个字符作为校验片段
         * 3. 用scheme、host、path以及ismini、url参数重新拼装url
         * 4. 密钥 + 第3步得到的url + 第2步的校验片段，拼接得到字符串origin
         * 5. 对origin做md5得到p，返回 "&r=" + r + "&p=" + p
         *
         * @param url    要做签名的url
         * @return 签名串，完整签名url是：url + signedString
         */
        public static String sign(String url) {
            // The signed url is rebuilt from scheme, host and path plus only the ismini and url
            // parameters, in that order, so other query parameters do not affect the signature.
            StringBuilder builder = new StringBuilder();

            Uri uri = Uri.parse(url);

            builder.append(uri.getScheme());
            builder.append("://");
            builder.append(uri.getHost());
            builder.append(uri.getPath());
            builder.append("?");
            
            // 提取请求参数，其中正序要求如下: 1. ismini, 2. url
            String value = uri.getQueryParameter("ismini");
            if (null != value) {
                builder.append("ismini=");
                builder.append(value);
                builder.append("&");
            }
            value = uri.getQueryParameter("url");
            if (null != value) {
                builder.append("url=");
                // getQueryParameter returns the value decoded, so it is URL-encoded again before
                // being signed.
                builder.append(URLEncoder.encode(value));
            }

            url = builder.toString();

            // 添加签名字段
            String r = "&r=";
            // r is the hex MD5 of the current time in milliseconds, so it is 32 lowercase hex
            // characters and differs from one millisecond to the next.
            String tmp = Long.valueOf(System.currentTimeMillis()).toString();
            String rand = md5Hex(tmp.getBytes());
            r += rand;
            r += "&p=";
            
            // 生成独立校验字段
            int index = getFirstByteIndex(rand);
            String check = "";
            if (index >= 0 && index < 16) {
                check = rand.substring(index, index + 16);
            }

            // 拼接需要签名的字符串
            tmp = signKey + url + check;

            // 完整校验串
            return r + md5Hex(tmp.getBytes());
        }

        /**
         * 按首字符换算数值：数字 -> 0~9，字母 -> 10起，其他或null -> -1
         */
        private static int getFirstByteIndex(String str) {
            // Only the first byte is examined, and both letter cases map alike, so 'b' and 'B'
            // each give 11.
            int i = -1;
            if (str != null) {
                byte bytes[] = str.getBytes();
                if (bytes[0] >= '0' && bytes[0] <= '9') {
                    i = bytes[0] - '0';
                } else if (bytes[0] >= 'a' && bytes[0] <= 'z') {
                    i = (bytes[0] - 'a') + 10;
                } else if (bytes[0] >= 'A' && bytes[0] <= 'Z') {
                    i = (bytes[0] - 'A') + 10;
                }
            }
            return i;
        }

        private static String md5Hex(byte[] data) {
            StringBuffer hash = new StringBuffer();
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(data);
                byte[] digest = md.digest();
                for (int i = 0; i < digest.length; i++) {
                    // Masking gives 0-255 rather than a negative value, and the leading zero keeps
                    // every byte at exactly two characters; e.g. 0x0A becomes "0a".
                    int j = 0xFF & digest[i];
                    String s = Integer.toHexString(j);
                    if (s.length() < 2) {
                        s = "0" + s;
                    }
                    hash.append(s);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return hash.toString();
        }
    }
}
