package app.core;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrinia.vpn.subscription.ApiDeviceInfo;

/** A device row; its remove button hands the device to the screen's confirm step. */
public final class DeviceViewHolder extends RecyclerView.ViewHolder {
    public final DeviceLocationAdapter.InputHolder binding;
    public final ActionHandler onRemove;

    public DeviceViewHolder(DeviceLocationAdapter.InputHolder binding, ActionHandler onRemove) {
        super(binding.root);
        this.binding = binding;
        this.onRemove = onRemove;
    }

    public final void onSelected(ApiDeviceInfo item) {
        onRemove.invoke(item);
    }
}
