package app.core;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrinia.vpn.subscription.ApiDeviceInfo;

/** Device row of DeviceLocationAdapter; the remove button hands its device to onRemove. */
public final class DeviceViewHolder extends RecyclerView.ViewHolder {
    public final ItemDeviceBinding binding;
    public final ActionHandler onRemove;

    public DeviceViewHolder(ItemDeviceBinding binding, ActionHandler onRemove) {
        super(binding.root);
        this.binding = binding;
        this.onRemove = onRemove;
    }

    public final void onSelected(ApiDeviceInfo device) {
        this.onRemove.invoke(device);
    }
}
