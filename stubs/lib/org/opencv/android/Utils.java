/*
 * Stand-in for org.opencv.android.Utils of OpenCV's Android SDK, which no registry serves and
 * Debian's desktop OpenCV jar does not hold. It copies the pixels between an Android Bitmap and a
 * Mat: bitmapToMat gives CV_8UC4 in RGBA order; matToBitmap takes an 8-bit Mat of 1 (gray),
 * 3 (RGB) or 4 (RGBA) channels of the bitmap's size.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        bitmapToMat(bmp, mat, false);
    }

    /**
     * Without unPremultiplyAlpha the colours come out premultiplied by alpha, as a bitmap holds
     * them in memory.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int alpha = pixels[i] >>> 24;
            for (int c = 0; c < 3; c++) {
                int value = (pixels[i] >> (16 - 8 * c)) & 0xff;
                rgba[i * 4 + c] = (byte) (unPremultiplyAlpha ? value : value * alpha / 255);
            }
            rgba[i * 4 + 3] = (byte) alpha;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        matToBitmap(mat, bmp, false);
    }

    /**
     * With premultiplyAlpha the Mat's colours are taken as plain; without it, as already
     * premultiplied by alpha.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int channels = mat.channels();
        // A size or depth mismatch throws IllegalArgumentException here, where OpenCV's native
        // check raises CvException. A 2-channel Mat passes here, though OpenCV accepts only 1, 3
        // or 4 channels.
        if (mat.cols() != width || mat.rows() != height || mat.depth() != CvType.CV_8U) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit a " + width + "x" + height + " bitmap");
        }
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[i * channels] & 0xff;
            int g = channels >= 3 ? data[i * channels + 1] & 0xff : r;
            int b = channels >= 3 ? data[i * channels + 2] & 0xff : r;
            int alpha = channels == 4 ? data[i * channels + 3] & 0xff : 255;
            if (!premultiplyAlpha && alpha > 0 && alpha < 255) {
                r = Math.min(255, r * 255 / alpha);
                g = Math.min(255, g * 255 / alpha);
                b = Math.min(255, b * 255 / alpha);
            }
            pixels[i] = (alpha << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
