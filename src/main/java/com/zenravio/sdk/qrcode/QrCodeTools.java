/*
 * Produces scan-to-login QR codes. getQrcode sends the game and device ids to the account server
 * on a new thread, accepts a url only from a JSON reply whose ret is "0", and reports that url or
 * a fixed error message to the Callback on the UI thread. createQrCode encodes any text with ZXing
 * into a SIZE-square black-on-white bitmap.
 */
package com.zenravio.sdk.qrcode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenravio.sdk.caui.Http_CA;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.utils.DeviceInfo;
import com.zenravio.sdk.utils.LogUtil;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * QR codes for scan-to-login: draws a code for a text, and fetches the login-code URL from the
 * account server.
 */
public class QrCodeTools {
    private static final String TAG = "SdkInvoker";
    private static final QrCodeTools instance = new QrCodeTools();
    /** Side of the drawn code in pixels. */
    public static int SIZE = 400;

    /**
     * Exactly one method runs per getQrcode call, on the UI thread.
     */
    public interface Callback {
        void succer(String url);

        void error(String message);
    }

    public static QrCodeTools getInstance() {
        return instance;
    }

    /** The QR code of text as a black-on-white bitmap, or null when text cannot be encoded. */
    public Bitmap createQrCode(Context context, String text) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // UTF-8 lets non-ASCII text encode, and a one-module quiet zone keeps the code close
            // to SIZE.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            // ZXing scales the matrix up to SIZE and throws IllegalArgumentException on empty text
            // or bad sizes, which the catch below handles.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            // Both failures become a null bitmap, so callers must check it before showing it.
            LogUtil.info(TAG, "createQrCode failed: " + e);
            return null;
        }
    }

    /**
     * Asks the account server (CAConstants.URL_qrcode) for a login-code URL; the reply is JSON
     * {"ret":"0","url":...}. The answer comes on the main thread.
     */
    public void getQrcode(final Activity activity, final Callback callback) {
        // The HTTP call blocks until it gets a reply or times out, so it runs off the calling
        // thread, with a new thread for each call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = "game=" + DeviceInfo.toURLEncoded(CAConstants.URL_Realname_gameId)
                        + "&dev=" + DeviceInfo.toURLEncoded(NPCSdkManager.getInstance().getDeviceid(activity));
                // A null reply leaves url null and ends in callback.error.
                String reply = Http_CA.tryHttpRequestList(CAConstants.URL_qrcode, "", body, 10 * 1000);
                String url = null;
                try {
                    if (reply != null) {
                        JSONObject json = new JSONObject(reply);
                        // optString gives "0" for both a string and a numeric 0, so either form of
                        // ret counts as success.
                        if ("0".equals(json.optString("ret"))) {
                            url = json.optString("url", null);
                        }
                    }
                } catch (Exception e) {
                    // Unparseable JSON is only logged; url stays null, and the UI step reports
                    // that as an error.
                    LogUtil.info(TAG, "getQrcode bad reply: " + reply);
                }
                final String result = url;
                // The callbacks may touch views, so they are posted to the activity's main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty url also counts as failure, for example {"ret":"0","url":""}.
                        if (result == null || result.length() == 0) {
                            callback.error("获取二维码失败，请稍后再试");
                        } else {
                            callback.succer(result);
                        }
                    }
                });
            }
        }).start();
    }
}
