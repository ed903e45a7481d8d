/*
 * Checks QrCodeDecoder.decodeBitmap against a QR image built in memory and against an all-white
 * image. qrBitmap encodes the text with ZXing's QRCodeWriter and paints each module into an ARGB
 * bitmap, which both tests hand to the decoder. The native graphics mode keeps the painted pixels,
 * so the decoder reads real image data.
 */
package com.miui.org.chromium.chrome.browser.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeDecoderTest {

    private static Bitmap qrBitmap(String text, int size) throws Exception {
        // The matrix is asked for at exactly size by size, so its cells map one to one onto
        // pixels; for 300 that is 90,000 setPixel calls.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Set cells become opaque black and clear cells opaque white, giving the decoder
                // full contrast.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void decodesTheAddressInAnImage() throws Exception {
        Result result = QrCodeDecoder.decodeBitmap(qrBitmap("https://www.example.com/qr?id=7", 300));
        assertEquals("https://www.example.com/qr?id=7", result.getText());
    }

    @Test
    public void blankImageGivesNoResult() {
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // An all-white image has nothing to decode, and the decoder is expected to answer null
        // rather than throw.
        assertNull(QrCodeDecoder.decodeBitmap(blank));
    }
}
