package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import com.dalrinia.transport.dto.AppInfo;
import com.dalrinia.vpn.site.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists apps with a switch each; selected holds the package names of checked apps.
 */
public final class AppBypassAdapter extends RecyclerView.Adapter {
    public final Set<String> selected;
    public final AppToggleListener listener;
    /**
     * Starts empty, so the list shows nothing until apps is replaced.
     */
    public List<AppInfo> apps = EmptyList.INSTANCE;

    /**
     * Keeps the given set itself, so the toggles and the caller see the same set.
     */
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
        CabinetLinksBinding binding = holder1.binding;
        ((ImageView) binding.firstView).setImageDrawable(app.getAppIcon());
        ((TextView) binding.thirdView).setText(app.getAppName());
        ((SwitchMaterial) binding.secondView).setChecked(this.selected.contains(app.getPackageName()));
        LinearLayout root = (LinearLayout) binding.root;
        root.setContentDescription(app.getAppName());
        // A new listener on each bind captures the current app and holder, so recycled rows act on
        // the app now shown.
        root.setOnClickListener(new ButtonClickListener(this, app, holder1));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_bypass, parent, false);
        // i tracks the ID being looked up so the exception names the first missing view.
        int i = R.id.ivAppIcon;
        ImageView icon = (ImageView) ViewBindings.findChildViewById(view, R.id.ivAppIcon);
        if (icon != null) {
            i = R.id.switchApp;
            SwitchMaterial toggle = (SwitchMaterial) ViewBindings.findChildViewById(view, R.id.switchApp);
            if (toggle != null) {
                i = R.id.tvAppName;
                TextView name = (TextView) ViewBindings.findChildViewById(view, R.id.tvAppName);
                if (name != null) {
                    CabinetLinksBinding binding = new CabinetLinksBinding((LinearLayout) view, icon, toggle, name);
                    return new AppViewHolder(binding);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    /** Told after a row's switch flips; the adapter works without one (null). */
    public interface AppToggleListener {
        void onToggled(AppInfo app, boolean checked);
    }

    public static final class AppViewHolder extends RecyclerView.ViewHolder {
        public final CabinetLinksBinding binding;

        public AppViewHolder(CabinetLinksBinding binding) {
            super(binding.root);
            this.binding = binding;
        }
    }

    /** Row tap: adds or removes the app in selected, flips its switch and tells the listener. */
    public static final class ButtonClickListener implements View.OnClickListener {
        public final AppBypassAdapter adapter;
        public final AppInfo app;
        public final AppViewHolder holder;

        public ButtonClickListener(AppBypassAdapter adapter, AppInfo app, AppViewHolder holder) {
            this.adapter = adapter;
            this.app = app;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            String pkg = app.getPackageName();
            boolean checked = !adapter.selected.remove(pkg) && adapter.selected.add(pkg);
            holder.binding.secondView.setChecked(checked);
            if (adapter.listener != null) {
                adapter.listener.onToggled(app, checked);
            }
        }
    }
}
