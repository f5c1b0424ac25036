package app.core

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.SubFeatureInfo
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

object UiHelpers {
    /** Rebuilds the plan-feature checklist: one row per feature, its description or else its name. */
    @JvmStatic fun populate(container: LinearLayout, features: List<SubFeatureInfo>) {
        container.removeAllViews()
        val inflater = LayoutInflater.from(container.context)
        for (feature in features) {
            val row = inflater.inflate(R.layout.item_pw_subfeature, container, false) as TextView
            row.text = subFeatureText(container.context, feature)
            container.addView(row)
        }
    }

    /** A plan feature's checklist text: its description, or else its name. */
    @JvmStatic fun subFeatureText(context: Context, feature: SubFeatureInfo): String =
        feature.description?.takeIf { it.isNotBlank() } ?: feature.name

    /** QR matrix of content, width x height cells. */
    @JvmStatic fun encodeQr(content: String, width: Int, height: Int, hints: Map<EncodeHintType, *>?): BitMatrix =
        QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
}
