/*
 * Hosts a statistics screen. It lazily inflates a StatisticsBinding and gets a MainViewModel
 * through ViewModelLazy. onCreate sets the content, wires the back button and registers the view
 * model's status receiver. It then starts a SuspendTask with the AssetManager on the Default
 * dispatcher in the view model's scope, and places a StatisticsFragment in the container.
 */
package com.dalrinia.vpn.ui;

import app.core.InsetsHelper;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Reflection;
import app.core.StatisticsBinding;
import app.core.StatisticsViewModelSupplier;
import app.core.SuspendTask;
import androidx.lifecycle.ViewModelKt;
import androidx.lifecycle.ViewModelLazy;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import app.core.VpnTunnelHelper;

import android.content.res.AssetManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.viewmodel.MainViewModel;

public final class StatisticsActivity extends BaseActivity {
    /**
     * Inflated on the first getValue, which happens at setContentView; later accesses reuse the
     * same binding instance.
     */
    public final Lazy binding = LazyKt.lazy(() -> {
        StatisticsBinding inflated = StatisticsBinding.inflate(getLayoutInflater());
        return inflated;
    });
    public final ViewModelLazy viewModel = new ViewModelLazy(
            Reflection.getOrCreateKotlinClass(MainViewModel.class),
            new StatisticsViewModelSupplier(this, 1),
            new StatisticsViewModelSupplier(this, 0),
            new StatisticsViewModelSupplier(this, 2)
    );

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(((StatisticsBinding)this.binding.getValue()).root);
        InsetsHelper.applyInsets(this, findViewById(R.id.appHeader));
        ((StatisticsBinding)this.binding.getValue()).backButton.setOnClickListener(v -> {
            finish();
        });
        ((MainViewModel)this.viewModel.getValue()).registerStatusReceiver();
        MainViewModel vm = (MainViewModel)this.viewModel.getValue();
        AssetManager assets = getAssets();
        // Launched in viewModelScope, so the task is tied to the view model's lifetime and is
        // cancelled when the view model is cleared, not on each activity recreation.
        BuildersKt.launch(ViewModelKt.getViewModelScope(vm), Dispatchers.getDefault(), CoroutineStart.DEFAULT, (Function2) new SuspendTask(6, vm, assets));
        VpnTunnelHelper.configureActivityUi(this);
        // Only a fresh start adds the fragment; after recreation the FragmentManager restores the
        // existing one, which keeps its state instead of being replaced.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.container, new StatisticsFragment());
            transaction.commit();
        }
    }
}
