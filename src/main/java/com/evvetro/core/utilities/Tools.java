/*
 * Static helpers that convert density-independent pixels to pixels, load a resource image as a
 * separately modifiable drawable, and turn SHA-1 digests or raw bytes into lowercase hex strings.
 */
package com.evvetro.core.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Tools {

    public static int scalePixels(Context context, int dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel for positive values; for
        // example, 11 dp at density 1.5 gives 16.5 + 0.5, stored as 17.
        return (int) (dip * scale + 0.5f);
    }

    public static Drawable getMutableDrawable(Context cx, int resId) {
        Bitmap immutableBitmap = BitmapFactory.decodeResource(cx.getResources(), resId);
        // The decoded bitmap is copied into a mutable ARGB_8888 bitmap and wrapped in a new
        // BitmapDrawable, so changes such as Action's disabled alpha affect only this drawable.
        Bitmap mutableBitmap = immutableBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Drawable d = new BitmapDrawable(cx.getResources(), mutableBitmap);
        return d;
    }

    public static String sha1(byte[] input) {
        String result;

        try {
            // Null input yields an empty string. If SHA-1 is unavailable, the input's own hex is
            // returned instead of a digest.
            if (input != null) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(input);
                result = hex(md.digest());
            } else {
                result = "";
            }

        } catch (NoSuchAlgorithmException e) {
            result = hex(input);
        }

        return result;
    }

    public static String hex(byte[] data) {
        String result = null;

        if (data == null) {
            // do nothing
        } else {
            // Signum 1 reads the bytes as an unsigned number. The zero-padded width of two digits
            // per byte keeps leading zero bytes: {0x00, 0x0f} is formatted with %04x as 000f. Null
            // input returns null.
            BigInteger bi = new BigInteger(1, data);
            result = String.format(Locale.US, "%0" + (data.length << 1) + "x", bi);
        }

        return result;
    }

}
