package app.core;

import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

/** Views of one device row (item_device). */
public final class ItemDeviceBinding {
    public final MaterialCardView root;
    public final ImageButton btnRemoveDevice;
    public final TextView tvDeviceMeta;
    public final TextView tvDeviceName;

    public ItemDeviceBinding(MaterialCardView root, ImageButton btnRemoveDevice, TextView tvDeviceMeta, TextView tvDeviceName) {
        this.root = root;
        this.btnRemoveDevice = btnRemoveDevice;
        this.tvDeviceMeta = tvDeviceMeta;
        this.tvDeviceName = tvDeviceName;
    }
}
