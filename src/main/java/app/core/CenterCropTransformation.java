/*
 * Center-crop bitmap transformation: it scales the source evenly until it covers the requested
 * size, centres it, and draws it into a pooled bitmap of exactly that size. The class has no
 * parameters, so equality, hash and disk-cache key are the same for every instance.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.security.MessageDigest;

public final class CenterCropTransformation extends BitmapTransformationBase {
    public static final byte[] ID_BYTES = "com.bumptech.glide.load.resource.bitmap.CenterCrop".getBytes(CacheKey.CHARSET);

    @Override // app.core.CacheKey
    public final boolean equals(Object obj) {
        return obj instanceof CenterCropTransformation;
    }

    @Override // app.core.CacheKey
    public final int hashCode() {
        return -599754482;
    }

    @Override // app.core.CacheKey
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
        // Only the fixed identifier bytes are added, so every instance gives the same disk-cache
        // key.
        messageDigest.update(ID_BYTES);
    }

    @Override // app.core.BitmapTransformationBase
    public final Bitmap transform(BitmapStore pool, Bitmap toTransform, int outWidth, int outHeight) {
        Paint paint = BitmapTransformUtils.DEFAULT_PAINT;
        // When the source already has the target size, the input itself is returned and no pooled
        // bitmap is taken.
        if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
            return toTransform;
        }
        float f = 0.0f;
        Matrix matrix = new Matrix();
        float scale;
        float f2;
        // Compares aspect ratios by cross-multiplying instead of dividing. True when the source is
        // relatively wider: height then sets the scale and the extra width is split evenly.
        // Example: 200x100 into 100x100 gives 200*100 > 100*100, so scale = 1.0 and f = (100 -
        // 200) * 0.5 = -50.
        if (toTransform.getWidth() * outHeight > outWidth * toTransform.getHeight()) {
            scale = (float) outHeight / toTransform.getHeight();
            f = (outWidth - (toTransform.getWidth() * scale)) * 0.5f;
            f2 = 0.0f;
        } else {
            scale = (float) outWidth / toTransform.getWidth();
            f2 = (outHeight - (toTransform.getHeight() * scale)) * 0.5f;
        }
        matrix.setScale(scale, scale);
        // Adds 0.5 and truncates toward zero, so -50 becomes -49 and 12.6 becomes 13.
        matrix.postTranslate((int) (f + 0.5f), (int) (f2 + 0.5f));
        // Uses ARGB_8888 when the source reports no config.
        Bitmap h = pool.get(outWidth, outHeight, toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888);
        h.setHasAlpha(toTransform.hasAlpha());
        BitmapTransformUtils.applyMatrix(toTransform, h, matrix);
        return h;
    }
}
