/*
 * Both public entry points get a pixel size from getSize and pass it, with a barcode format, to
 * createCode. createCode encodes the text with ZXing, copies the bit matrix into a pixel array and
 * turns it into a bitmap. On any failure it logs and returns null, so callers must handle a null
 * bitmap.
 */
package com.melberen.culturalllibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;

/**
 * Draws the ticket's barcode text as a black on white bitmap sized from the display; "small"
 * gives about half the size.
 */
public class QRCodeUtil {

    public static Bitmap createQRCode(String text, Context ctx) {
        return createQRCode(text, ctx, false);
    }

    public static Bitmap createQRCode(String text, Context ctx, boolean small) {
        // A QR code is square, so the one size is used for both sides.
        int size = getSize(ctx, small);
        return createCode(text, BarcodeFormat.QR_CODE, size, size, ctx);
    }

    public static Bitmap createBar128Code(String text, Context ctx, boolean small) {
        int width = getSize(ctx, small);
        // A Code 128 strip is a third as tall as it is wide, e.g. 864 wide gives 288 high.
        return createCode(text, BarcodeFormat.CODE_128, width, width / 3, ctx);
    }

    protected static int getSize(Context ctx, boolean small) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Multiplying before dividing keeps integer precision: on a 1080x1920 display, 1080*8/10 =
        // 864, and small gives 432.
        int size = Math.min(dm.widthPixels, dm.heightPixels) * 8 / 10;
        return small ? size / 2 : size;
    }

    protected static Bitmap createCode(String text, BarcodeFormat format, int width, int height, Context ctx) {
        try {
            HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // Pass barcodes are encoded in ISO-8859-1
            hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
            // A quiet zone of one module keeps the code close to the bitmap edge.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height, hints);
            // The matrix can differ from the requested size, so the bitmap takes its width and
            // height from the matrix.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Pixels are stored row by row at y*w+x, which matches the stride w passed to
                    // setPixels.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {
            CultLogger.addRecordToLog("QRCodeUtil Exception e = " + e, "INFO", Thread.currentThread().getStackTrace()[2].getClassName().substring(Thread.currentThread().getStackTrace()[2].getClassName().lastIndexOf(".") + 1), Thread.currentThread().getStackTrace()[2].getMethodName(), Thread.currentThread().getStackTrace()[2].getLineNumber(), ctx);
        }
        return null;
    }
}
