package com.zenravio.sdk.caui;

import com.zenravio.sdk.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * HTTP client of the account SDK.
 */
public class Http_CA {
    static final String TAG = "SdkInvoker";

    /**
     * Posts body (a form, key=value&amp;...) to each url in turn, with "/"+logkey appended when
     * logkey is not empty, and returns the first reply body of a 200 answer; null when every url
     * fails.
     */
    public static String tryHttpRequestList(String[] urls, String logkey, String body, int timeoutMs) {
        if (urls == null) {
            return null;
        }
        for (String url : urls) {
            if (url == null) {
                continue;
            }
            String full = logkey == null || logkey.length() == 0 ? url : url + "/" + logkey;
            String reply = request(full, body, timeoutMs);
            if (reply != null) {
                return reply;
            }
        }
        return null;
    }

    /**
     * Fetches the XML document at url and returns its text when it is well-formed XML; null when
     * it cannot be fetched or parsed.
     */
    public static String paseXml2(String url) {
        String src = request(url, null, 10 * 1000);
        if (src == null) {
            return null;
        }
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(src.getBytes(StandardCharsets.UTF_8)));
            return src;
        } catch (Exception e) {
            LogUtil.info(TAG, "paseXml2 not xml: " + url + " " + e);
            return null;
        }
    }

    /** GET when body is null, otherwise a form POST. The reply of a 200 answer, else null. */
    static String request(String url, String body, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.info(TAG, "http " + conn.getResponseCode() + " " + url);
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            is.close();
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.info(TAG, "http failed " + url + " " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
