/*
 * Decodes an ImageDecoder source into a BitmapImage while holding a permit from the shared
 * PermitPool, which caps how many decodes run at once. The releaseable resource is closed after
 * decoding, and the permit is returned even when decoding throws.
 */
package app.core

import android.graphics.ImageDecoder

class BitmapDecoder(
        source : ImageDecoder.Source,
        releaseable : AutoCloseable,
        parallelism: DecodeOptions,
        semaphore : PermitPool) : ImageSource {

    val mSource : ImageDecoder.Source = source
    val mReleaseable = releaseable
    val mParallelism = parallelism
    val mDecodeSemaphore = semaphore

    override suspend fun decode(): DecodeResult {
        mDecodeSemaphore.acquire()
        try {
            mReleaseable.use {
                val isAnimated = BooleanHolder(0)
                // HeaderListener receives isAnimated, and the value it holds once decodeBitmap
                // returns is reported as isSampled.
                val image = ImageDecoder.decodeBitmap(mSource, HeaderListener(this, isAnimated))
                return DecodeResult(
                        image =BitmapImage(image),
                        isSampled = isAnimated.value)
            }
        } finally {
            mDecodeSemaphore.release()
        }
    }
}
