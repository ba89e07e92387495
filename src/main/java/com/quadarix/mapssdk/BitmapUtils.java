/*
 * Decodes a drawable resource from the SDK context and scales it to the requested size. It then
 * draws it through a SRC_IN colour filter onto a new ARGB_8888 bitmap, so each visible pixel takes
 * the given colour while the source's alpha shape is kept.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

final class BitmapUtils {

    /** The drawable resource at the size, painted in the colour. */
    static Bitmap loadBitmap(int resourceId, int color, int width, int height, boolean filter) {
        final Bitmap source = BitmapFactory.decodeResource(QuadaRix.getSdkContext().resources, resourceId);
        final Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, filter);
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(scaled, 0, 0, paint);
        return result;
    }
}
