/*
 * Drawable that paints a shadowed outer disc around a ringed, gradient-shaded inner face, scaled
 * to its bounds. draw renders the image into an offscreen ARGB bitmap through renderShadowBitmap,
 * caches it under a width:height key, and blits it with a shared paint whose alpha and color
 * filter setters only request a redraw. It renders again only when the bounds size changes or no
 * bitmap is held; if rendering runs out of memory, that draw paints nothing and the next draw
 * tries again.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class ShadowCircleDrawable extends Drawable {
    /**
     * Fill color of the outer disc.
     */
    public static final int BASE_COLOR = Color.rgb(195, 200, 209);
    public static final int HIGHLIGHT_COLOR;
    public static final int RING_COLOR_DARK;
    public static final int RING_COLOR_LIGHT;
    public static final int STROKE_COLOR;

    public Bitmap cachedBitmap;

    /**
     * Paint flag 2 is FILTER_BITMAP_FLAG, which smooths the blit; alpha and color filter reach the
     * screen only through this paint.
     */
    public final Paint paint = new Paint(2);

    /**
     * Size key of cachedBitmap in width:height:false form, for example 120:80:false.
     */
    public String cachedKey = "";

    static {
        Color.rgb(250, 251, 252);
        Color.rgb(208, 213, 221);
        RING_COLOR_LIGHT = Color.rgb(228, 231, 236);
        RING_COLOR_DARK = Color.rgb(186, 192, 202);
        HIGHLIGHT_COLOR = Color.argb(191, 255, 255, 255);
        STROKE_COLOR = Color.argb(10, 30, 40, 60);
        Color.argb(0, 47, 191, 90);
    }

    /**
     * Renders every layer onto a new bitmap, in back-to-front order, with all sizes expressed in a
     * unit of f pixels.
     */
    public final Bitmap renderShadowBitmap(int i, int i2) {
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(i, i2, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmapCreateBitmap, "createBitmap(...)");
        Canvas canvas = new Canvas(bitmapCreateBitmap);
        // One unit is the smaller side divided by 154; for example, a 308 by 200 bitmap gives fMin
        // 200, f of about 1.3 and an outer radius of 100.
        float fMin = Math.min(i, i2);
        float f = fMin / 154.0f;
        float f2 = i / 2.0f;
        float f3 = i2 / 2.0f;
        float f4 = fMin / 2.0f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(HIGHLIGHT_COLOR);
        // The highlight disc sits one unit lower than the base disc drawn over it, leaving a thin
        // light crescent along the bottom edge.
        float f5 = 1.0f * f;
        canvas.drawCircle(f2, f3 + f5, f4 - f5, paint);
        paint.setColor(BASE_COLOR);
        canvas.drawCircle(f2, f3, f4 - f5, paint);
        Path path = new Path();
        Path.Direction direction = Path.Direction.CW;
        path.addCircle(f2, f3, f4 - f5, direction);
        // Clip to the outer disc so the blurred inner shadow cannot spill outside it.
        canvas.save();
        canvas.clipPath(path);
        // Everything outside a disc shifted two units down, once blurred and clipped, darkens only
        // the top inner rim of the outer disc.
        Path path2 = new Path();
        path2.addCircle(f2, f3 + (2.0f * f), f4 - f5, direction);
        Path path3 = new Path();
        path3.addRect(0.0f, 0.0f, i, i2, direction);
        path3.op(path2, Path.Op.DIFFERENCE);
        paint.setColor(Color.argb(64, 20, 25, 40));
        paint.setMaskFilter(new BlurMaskFilter(5.0f * f, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(path3, paint);
        paint.setMaskFilter(null);
        canvas.restore();
        // The inner face is 16 units smaller in radius; for example, outer radius 100 with f 1.3
        // gives about 79.
        float f6 = f4 - (16.0f * f);
        // A blurred dark disc offset 8 units down forms the inner face's drop shadow.
        paint.setColor(Color.argb(71, 20, 25, 40));
        paint.setMaskFilter(new BlurMaskFilter(f * 9.0f, BlurMaskFilter.Blur.NORMAL));
        canvas.drawCircle(f2, f3 + (f * 8.0f), f6, paint);
        paint.setMaskFilter(null);
        // The gradient centre sits 0.56 of the radius below the face's top, and its radius reaches
        // the bottom corners of the face's bounding square; for r 79 that is about hypot(79,
        // 113.8), roughly 138.5.
        float f7 = 0.56f * f6;
        float fHypot = (float) Math.hypot(f6, (2 * f6) - f7);
        paint.setShader(new RadialGradient(f2, (f3 - f6) + f7, fHypot, new int[]{RING_COLOR_LIGHT, RING_COLOR_DARK, RING_COLOR_DARK}, new float[]{0.0f, 0.78f, 1.0f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(f2, f3, f6, paint);
        paint.setShader(null);
        // Faint concentric rings, spaced 2.4 units apart, start 0.35 units from the centre and
        // stop just inside the face radius.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.7f * f);
        paint.setColor(STROKE_COLOR);
        for (float f8 = 0.35f * f; f8 < f6; f8 += 2.4f * f) {
            canvas.drawCircle(f2, f3, f8, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // 16777215 is white with zero alpha, so the sweep adds two soft highlight bands peaking at
        // 35 and 215 degrees; the -65 degree rotation moves those peaks to -30 and 150.
        SweepGradient sweepGradient = new SweepGradient(f2, f3, new int[]{16777215, HIGHLIGHT_COLOR, 16777215, 16777215, HIGHLIGHT_COLOR, 16777215, 16777215}, new float[]{0.0f, 0.097222224f, 0.22222222f, 0.4722222f, 0.5972222f, 0.7222222f, 1.0f});
        Matrix matrix = new Matrix();
        matrix.setRotate(-65.0f, f2, f3);
        sweepGradient.setLocalMatrix(matrix);
        paint.setShader(sweepGradient);
        canvas.drawCircle(f2, f3, f6, paint);
        paint.setShader(null);
        Path path4 = new Path();
        Path.Direction direction2 = Path.Direction.CW;
        path4.addCircle(f2, f3, f6, direction2);
        // Clip to the inner face so its rim lighting stays inside it.
        canvas.save();
        canvas.clipPath(path4);
        // The face minus a copy shifted 1.5 units down leaves a thin top crescent, which is filled
        // opaque white (-1).
        Path path5 = new Path();
        path5.addCircle(f2, f3 + (1.5f * f), f6, direction2);
        Path path6 = new Path(path4);
        path6.op(path5, Path.Op.DIFFERENCE);
        paint.setColor(-1);
        canvas.drawPath(path6, paint);
        // Everything outside a copy shifted 4 units up, once blurred and clipped, darkens the
        // bottom inner rim of the face.
        Path path7 = new Path();
        path7.addCircle(f2, f3 - (4.0f * f), f6, direction2);
        Path path8 = new Path();
        path8.addRect(0.0f, 0.0f, i, i2, direction2);
        path8.op(path7, Path.Op.DIFFERENCE);
        paint.setColor(Color.argb(36, 20, 25, 40));
        paint.setMaskFilter(new BlurMaskFilter(f * 5.0f, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(path8, paint);
        paint.setMaskFilter(null);
        canvas.restore();
        return bitmapCreateBitmap;
    }

    @Override
    public final void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Rect bounds = getBounds();
        Intrinsics.checkNotNullExpressionValue(bounds, "getBounds(...)");
        // Empty or negative bounds draw nothing and leave the cache untouched.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        // Only the size varies in this key; the ":false" suffix is constant here.
        String str = bounds.width() + ":" + bounds.height() + ":false";
        if (this.cachedBitmap == null || !Intrinsics.areEqual(this.cachedKey, str)) {
            Bitmap bitmap = this.cachedBitmap;
            if (bitmap != null) {
                // The old bitmap is recycled before it is replaced, so its pixel memory is freed
                // without waiting for garbage collection.
                bitmap.recycle();
            }
            try {
                this.cachedBitmap = renderShadowBitmap(bounds.width(), bounds.height());
            } catch (OutOfMemoryError e) {
                this.cachedBitmap = null;
            }
            this.cachedKey = str;
        }
        Bitmap bitmap2 = this.cachedBitmap;
        if (bitmap2 != null) {
            canvas.drawBitmap(bitmap2, bounds.left, bounds.top, this.paint);
        }
    }

    @Override
    public final int getOpacity() {
        // Translucent, because the bitmap has transparent corners and blurred edges.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void setAlpha(int i) {
        // Applied at blit time, so the cached bitmap is reused unchanged.
        this.paint.setAlpha(i);
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
