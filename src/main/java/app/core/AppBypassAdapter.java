/*
 * Shows installed apps as rows with an icon, a name and a switch, and keeps a caller-supplied set
 * of package names in step with those switches. Each row tap changes that set in place and then
 * tells the optional listener which app changed and its new state. apps starts empty and is
 * replaced by assigning the field, and the item count follows its size.
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrinia.transport.dto.AppInfo;
import com.dalrinia.vpn.site.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AppBypassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** Told when a row's switch flips. */
    public interface AppToggleListener { void onToggle(AppInfo app, boolean checked); }

    public static final class AppViewHolder extends RecyclerView.ViewHolder {
        public final CabinetLinksBinding binding;
        public AppViewHolder(CabinetLinksBinding binding) { super(binding.root); this.binding = binding; }
    }

    /**
     * Holds the package names whose switches are on. It is the same object the constructor
     * received, so the caller sees every change.
     */
    public final Set<String> selected;
    public final AppToggleListener listener;
    public List<AppInfo> apps = CollectionsKt.emptyList();

    public AppBypassAdapter(LinkedHashSet<String> selected, AppToggleListener listener) {
        Intrinsics.checkNotNullParameter(selected, "selected");
        this.selected = selected;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.apps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppViewHolder holder1 = (AppViewHolder) holder;
        AppInfo app = this.apps.get(position);
        // The switch state is taken from set membership on every bind, so a recycled row never
        // keeps the previous app's state.
        CabinetLinksBinding binding = holder1.binding;
        ((ImageView) binding.firstView).setImageDrawable(app.getAppIcon());
        ((TextView) binding.thirdView).setText(app.getAppName());
        ((SwitchMaterial) binding.secondView).setChecked(this.selected.contains(app.getPackageName()));
        LinearLayout root = (LinearLayout) binding.root;
        root.setContentDescription(app.getAppName());
        // Tapping anywhere on the row flips membership. A package in the set is removed and its
        // switch cleared, and a package not in it is added and its switch set. The listener is
        // called after the set and the switch are updated.
        root.setOnClickListener(v -> {
            boolean checked = !this.selected.contains(app.getPackageName());
            if (checked) this.selected.add(app.getPackageName()); else this.selected.remove(app.getPackageName());
            ((SwitchMaterial) holder1.binding.secondView).setChecked(checked);
            if (this.listener != null) this.listener.onToggle(app, checked);
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without being attached, because the RecyclerView attaches rows
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_bypass, parent, false);
        // i tracks which ID is being looked up, so a failure message names the first child view
        // that was not found.
        int i = R.id.ivAppIcon;
        ImageView icon = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(view, R.id.ivAppIcon);
        if (icon != null) {
            i = R.id.switchApp;
            SwitchMaterial toggle = (SwitchMaterial) androidx.viewbinding.ViewBindings.findChildViewById(view, R.id.switchApp);
            if (toggle != null) {
                i = R.id.tvAppName;
                TextView name = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(view, R.id.tvAppName);
                if (name != null) {
                    CabinetLinksBinding binding = new CabinetLinksBinding((LinearLayout) view, icon, toggle, name);
                    return new AppViewHolder(binding);
                }
            }
        }
        // Reached when any of the three child views is absent from the layout. The message gives
        // the resource name of the missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
