/*
 * Renders text as a QR code bitmap of the requested size, with set modules in colorB on a colorA
 * background; returns null when zxing cannot encode the text.
 */
package com.solvolor.babymonitor;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class BarcodeGenerate {

    // QR code of text: modules in colorB on colorA
    public Bitmap create(String text, int width, int height, int colorA, int colorB) {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are row-major, so the pixel at x, y sits at index y * width + x.
                pixels[y * width + x] = matrix.get(x, y) ? colorB : colorA;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
