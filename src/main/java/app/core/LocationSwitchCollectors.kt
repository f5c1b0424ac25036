package app.core

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.dalrinia.vpn.handler.LocationSwitch
import com.dalrinia.vpn.handler.LocationSwitchRules
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.ui.VpnLocationActivity
import kotlinx.coroutines.flow.FlowCollector

/** Redraws the location list on every switch state; a finished switch ends the pending pick. */
internal class LocationStateCollector(private val activity: VpnLocationActivity) : FlowCollector<LocationSwitch.State> {
    override suspend fun emit(value: LocationSwitch.State) {
        if (!value.isSwitching) activity.pendingSelection = false
        activity.refreshList()
    }
}

/** A refused switch drops the pending pick; a location locked for free accounts explains why. */
internal class RefusalsCollector(private val activity: VpnLocationActivity) : FlowCollector<LocationSwitch.Refusal> {
    override suspend fun emit(value: LocationSwitch.Refusal) {
        activity.pendingSelection = false
        activity.selectedLocationId = activity.response?.selectedLocationId
        activity.refreshList()
        if (value.code == LocationSwitchRules.ASSIGNED_BY_SYSTEM) {
            AlertDialog.Builder(activity).setTitle(R.string.vpn_location_assigned_title)
                .setMessage(R.string.vpn_location_assigned_body).setPositiveButton(android.R.string.ok, null).show()
        } else {
            Toast.makeText(activity, R.string.vpn_location_save_error, Toast.LENGTH_SHORT).show()
        }
    }
}
