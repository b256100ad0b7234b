/*
 * Renders text to a QR code bitmap with QrCodeTools and decodes it back with the ZXing reader; the
 * text mixes URL characters with non-ASCII ones, so the round trip shows both are kept.
 */
package com.zenravio.sdk.qrcode;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrCodeToolsTest {

    @Test
    public void drawnCodeReadsBackAsTheText() throws Exception {
        String text = "http://127.0.0.1/login?uuid=42&t=登录";
        Bitmap bmp = QrCodeTools.getInstance().createQrCode(RuntimeEnvironment.getApplication(), text);
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        // Reads the ARGB pixels row by row with the width as stride, the layout RGBLuminanceSource
        // expects.
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        assertEquals(text, new QRCodeReader().decode(image).getText());
    }
}
