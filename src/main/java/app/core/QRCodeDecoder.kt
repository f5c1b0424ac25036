package app.core

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.EncodeHintType

object QRCodeDecoder {
    /** QR code of text as a size x size bitmap (black on white), or null when it cannot be encoded. */
    @JvmStatic @JvmOverloads fun createQRCode(text: String?, size: Int = 800): Bitmap? = runCatching {
        val matrix = UiHelpers.encodeQr(text.orEmpty(), size, size, mapOf(EncodeHintType.CHARACTER_SET to "utf-8"))
        val pixels = IntArray(size * size) { i -> if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }.getOrNull()
}
