/*
 * Legal menu screen: it wires four click targets to one LegalMenuClickListener class, told apart
 * by indices 0 to 3, and shows the app version.
 */
package com.dalrinia.vpn.ui;

import app.core.ActionDispatcher;
import app.core.EdgeToEdgeKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import app.core.LegalMenuClickListener;
import app.core.RowBinding;
import app.core.VpnTunnelHelper;


import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.dalrinia.vpn.site.R;

public final class LegalMenuActivity extends BaseActivity {

    public final RowBinding binding() {
        return (RowBinding) binding.getValue();
    }

    /**
     * Built once on the first binding() call through ActionDispatcher(this, 9).
     */
    public final Lazy binding = LazyKt.lazy(new ActionDispatcher(this, 9));

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(binding().root);
        EdgeToEdgeKt.applyEdgeToEdge(this, findViewById(R.id.appHeader));
        // button gets index 0. The cards get 1, 2 and 3 in the order second, third, first.
        binding().button.setOnClickListener(new LegalMenuClickListener(this, 0));
        binding().cardSecond.setOnClickListener(new LegalMenuClickListener(this, 1));
        binding().cardThird.setOnClickListener(new LegalMenuClickListener(this, 2));
        binding().cardFirst.setOnClickListener(new LegalMenuClickListener(this, 3));
        try {
            // Reads this app's own package info. If that throws, the label is left blank instead
            // of failing onCreate.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            binding().label.setText("Version " + pInfo.versionName);
        } catch (Exception e) {
            binding().label.setText("");
        }
        VpnTunnelHelper.configureActivityUi(this);
    }
}
