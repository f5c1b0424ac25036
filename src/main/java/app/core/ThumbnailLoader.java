/*
 * Two coroutine bodies over a byte array of image data, chosen by kind. Kind 0 returns the
 * downsampled bitmap that SiteIconCache decodes. Kind 1 decodes the same way, scales the image to
 * fit a transparent 128x128 canvas while keeping its aspect ratio, draws it with filtering and
 * returns PNG bytes; any failure or an image that cannot be decoded gives null. Neither body
 * suspends, so invoke returns the result directly.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;

public final class ThumbnailLoader extends CoroutineLambda implements Function2 {
    public final int kind;
    public final byte[] data;

    public ThumbnailLoader(byte[] bArr, Continuation continuation2, int i) {
        super(2, continuation2);
        this.kind = i;
        this.data = bArr;
    }

    @Override // app.core.CoroutineLambda
    public final Continuation create(Object obj, Continuation continuation2) {
        switch (this.kind) {
            case 0:
                return new ThumbnailLoader(this.data, continuation2, 0);
            default:
                return new ThumbnailLoader(this.data, continuation2, 1);
        }
    }

    @Override // app.core.SuspendFunction2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // The value of invokeSuspend is returned, so the caller gets the bitmap or the
                // bytes.
                return ((ThumbnailLoader) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((ThumbnailLoader) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override // app.core.CoroutineLambda
    public final Object invokeSuspend(Object obj) {
        byte[] bArr;
        switch (this.kind) {
            case 0:
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                // If the resume carried a failure, it is rethrown before decoding.
                ResultSupport.throwOnFailure(obj);
                bArr = this.data;
                SiteIconCache siteIconCache = SiteIconCache.INSTANCE;
                // Kind 0 has no try block, so decode errors reach the caller.
                return SiteIconCache.decodeSampled(bArr);
            default:
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultSupport.throwOnFailure(obj);
                bArr = this.data;
                SiteIconCache siteIconCache2 = SiteIconCache.INSTANCE;
                // Catching Throwable turns decode, drawing and compression errors,
                // OutOfMemoryError included, into null.
                try {
                    Bitmap decodeSampled = SiteIconCache.decodeSampled(bArr);
                    if (decodeSampled != null) {
                        Bitmap createBitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
                        KotlinSupport.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
                        // The scale fits the longer side to 128. Example: 256x128 gives 0.5, so
                        // the image is drawn at 128x64 with f = 0 and f2 = 32.
                        float max = 128.0f / Math.max(decodeSampled.getWidth(), decodeSampled.getHeight());
                        float width = decodeSampled.getWidth() * max;
                        float height = decodeSampled.getHeight() * max;
                        float f = (128 - width) / 2.0f;
                        float f2 = (128 - height) / 2.0f;
                        // Right and bottom are 64 plus half the drawn size, which centres the
                        // image; for 128x64 the rect runs from 0,32 to 128,96.
                        RectF rectF = new RectF(f, f2, (width + 128) / 2.0f, (128 + height) / 2.0f);
                        Canvas canvas = new Canvas(createBitmap);
                        // Flag 2 is FILTER_BITMAP_FLAG, which smooths the scaled drawing.
                        Paint paint = new Paint(2);
                        // A null source rect draws the whole decoded bitmap.
                        canvas.drawBitmap(decodeSampled, null, rectF, paint);
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // PNG is lossless, so quality 100 has no effect and the transparent
                        // margins are kept.
                        createBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                        return byteArrayOutputStream.toByteArray();
                    }
                    // Data that cannot be decoded gives null without an exception.
                    return null;
                } catch (Throwable unused) {
                    return null;
                }
        }
    }
}
