package app.core

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dalrinia.vpn.site.R

/**
 * Kind 0: delete button of a server row. A read-only group only says where its configs come from;
 * otherwise the removal is confirmed first (HomeDeleteClickListener removes the server, and picks
 * another one when the deleted server was the selected one).
 */
class ServerDeleteListener(
    val kind: Int,
    val adapter: ServerGroupAdapter,
    val server: ServerItem,
    val readOnly: Boolean,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val fragment = adapter.featuresView.fragment
        if (readOnly) {
            ToastHelper.show(v.context, R.string.config_from_subscription)
            return
        }
        AlertDialog.Builder(v.context)
            .setMessage(R.string.del_config_comfirm)
            .setPositiveButton(android.R.string.ok, HomeDeleteClickListener(server.selected, fragment, server.serverId, 1))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
