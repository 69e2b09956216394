/*
 * Blocking HTTP GET helper; I/O errors propagate to the caller.
 */
package com.welretia.game.sdk.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    /*
        GET url?params，返回200时的响应内容，否则返回null
    */
    public static String httpGet(String url, String params) throws IOException {
        // A url ending in /info with params "a=1" requests /info?a=1; params must already be
        // URL-encoded.
        HttpURLConnection conn = (HttpURLConnection) new URL(url + "?" + params).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] data = new byte[2048];
            int len;
            while ((len = in.read(data)) != -1) {
                body.write(data, 0, len);
            }
            in.close();
            // Decoded once after every chunk has been read, so a UTF-8 character split across two
            // 2048-byte reads stays whole.
            return body.toString("UTF-8");
        } finally {
            // Also runs when the method returns null for a non-200 status.
            conn.disconnect();
        }
    }
}
