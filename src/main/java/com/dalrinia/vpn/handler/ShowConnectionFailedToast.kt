/*
 * Looks up the connection_failed_trying string in the given context and shows it as a short toast.
 */
package com.dalrinia.vpn.handler

import android.content.Context
import android.widget.Toast
import com.dalrinia.vpn.site.R

/** Toast «не удалось подключиться». */
internal fun showConnectionFailedToast(context: Context) {
    Toast.makeText(context, context.getString(R.string.connection_failed_trying), Toast.LENGTH_SHORT).show()
}
