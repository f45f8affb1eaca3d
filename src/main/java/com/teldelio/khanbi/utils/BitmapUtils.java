/*
 * Converts bitmaps to and from Base64 text, encoding as PNG so the round trip keeps every pixel.
 */
package com.teldelio.khanbi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.teldelio.khanbi.logging.Logger;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    public static String bitmapToBase64(Bitmap bm) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        byte[] imageBytes = byteArrayBitmapStream.toByteArray();
        String base64Img = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        Logger.d("bitmapToBase64", "Result: " + base64Img);
        return base64Img;
    }

    public static Bitmap base64ToBitmap(String encodedImage) {
        // Base64.DEFAULT output holds line breaks, which decode skips; decodeByteArray returns
        // null when the bytes do not form an image.
        byte[] decodedBytes = Base64.decode(encodedImage.getBytes(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    private static String removeJS(String base64Img) {
        base64Img = base64Img.substring(base64Img.indexOf(","));
        return base64Img;
    }
}
