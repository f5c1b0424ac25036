/*
 * Builds a QR bitmap from the response's qrData with size argument 400; the result may be null.
 */
package com.dalrinia.vpn.subscription

import android.graphics.Bitmap

private fun SubscriptionActivity.loadQrBitmap(response: QrGenerateResponse): Bitmap? = generateQrBitmap(response.qrData, 400)
