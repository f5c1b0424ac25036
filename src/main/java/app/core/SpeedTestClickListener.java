package app.core;

import android.view.View;
import androidx.lifecycle.LifecycleOwnerKt;
import com.dalrinia.vpn.ui.SpeedTestFragment;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/** Clicks of the speed test screen: 0 the title's back arrow, 1 the start button. */
public final class SpeedTestClickListener implements View.OnClickListener {
    public final SpeedTestFragment fragment;
    public final int kind;

    public SpeedTestClickListener(SpeedTestFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        if (kind == 0) {
            fragment.getParentFragmentManager().popBackStack();
            return;
        }
        // One run at a time; the runner resets testing when it ends, and onPause hands a running
        // test over to the service.
        if (fragment.testing) return;
        fragment.testing = true;
        fragment.stopRequested = false;
        fragment.updateButtonState();
        fragment.startProgressJob();
        fragment.observeJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment.getViewLifecycleOwner()),
                EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> new SpeedTestRunner(fragment).run(scope, c));
    }
}
