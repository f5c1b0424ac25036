/*
 * Turns a speed-test progress fraction into an overall percentage and shows it on the speed-test
 * screen. For fractions 0 to 1, kind 0 maps into 10 to 55 and kind 1 into 55 to 100, so two phases
 * share one progress bar. invoke makes a fresh copy through create that holds the fraction.
 * invokeSuspend then stores the percent in the shared holder and launches a main-dispatcher
 * coroutine in the given scope to update the views.
 */
package app.core;

import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.Dispatchers;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.CoroutineStart;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.SpeedTestFragment;

public final class SpeedTestProgress extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Selects the phase formula; any value other than 0 uses the second-phase mapping.
     */
    public final int kind;
    /**
     * Holds the latest percent for both phases; the view-update coroutine reads it when it runs,
     * so it may show a newer value than the one computed here.
     */
    public final IntHolder state;
    /**
     * Set by create from its argument; the constructor leaves it at 0.
     */
    public float fraction;
    public final CoroutineScope scope;
    public final SpeedTestFragment fragment;

    public SpeedTestProgress(IntHolder intHolder, CoroutineScope coroutineScope, SpeedTestFragment speedTestFragment, Continuation continuation2, int i) {
        super(2, continuation2);
        this.kind = i;
        state = intHolder;
        scope = coroutineScope;
        fragment = speedTestFragment;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation2) {
        switch (kind) {
            case 0 -> {
                SpeedTestFragment speedTestFragmentThis$0 = fragment;
                SpeedTestProgress speedTestProgress = new SpeedTestProgress(state, scope, speedTestFragmentThis$0, continuation2, 0);
                // The argument may be any Number and is read as a float, so Double 0.5 becomes
                // 0.5f.
                speedTestProgress.fraction = ((Number) value).floatValue();
                return speedTestProgress;
            }
            default -> {
                SpeedTestFragment speedTestFragmentThis$02 = fragment;
                SpeedTestProgress speedTestProgress2 = new SpeedTestProgress(state, scope, speedTestFragmentThis$02, continuation2, 1);
                speedTestProgress2.fraction = ((Number) value).floatValue();
                return speedTestProgress2;
            }
        }
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        float f = ((Number) p1).floatValue();
        Continuation continuation2 = (Continuation) p2;
        switch (kind) {
            case 0 -> {
                SpeedTestProgress progress = (SpeedTestProgress) create(Float.valueOf(f), continuation2);
                Unit unit = Unit.INSTANCE;
                // The body finishes without suspending, so the result is always Unit.
                progress.invokeSuspend(unit);
                return unit;
            }
            default -> {
                SpeedTestProgress progress2 = (SpeedTestProgress) create(Float.valueOf(f), continuation2);
                Unit unit2 = Unit.INSTANCE;
                progress2.invokeSuspend(unit2);
                return unit2;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        Unit unit = Unit.INSTANCE;
        SpeedTestFragment fragmentThis$0 = fragment;
        CoroutineScope coroutineScopeCoroutineScope = scope;
        IntHolder holderIntRef = state;
        switch (kind) {
            case 0 -> {
                float f = fraction;
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                // A failure carried in the resumed result is rethrown before any work is done.
                ResultKt.throwOnFailure($result);
                // The cast truncates toward zero: a fraction of 0.5 gives 10 + 22 = 32.
                holderIntRef.value = 10 + ((int) (45.0f * f));
                CoroutineDispatcher coroutineDispatcher = Dispatchers.getMain();
                // View updates must happen on the main thread, so they are posted there instead of
                // running in the caller's context.
                BuildersKt.launch(coroutineScopeCoroutineScope, coroutineDispatcher, CoroutineStart.DEFAULT, (s, c) -> showProgress(fragmentThis$0, holderIntRef.value));
                return unit;
            }
            default -> {
                float f2 = fraction;
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure($result);
                // The second phase starts where the first ends: 0.5 gives 55 + 22 = 77, and 1.0
                // gives 100.
                holderIntRef.value = 55 + ((int) (45.0f * f2));
                CoroutineDispatcher coroutineDispatcher2 = Dispatchers.getMain();
                BuildersKt.launch(coroutineScopeCoroutineScope, coroutineDispatcher2, CoroutineStart.DEFAULT, (s, c) -> showProgress(fragmentThis$0, holderIntRef.value));
                return unit;
            }
        }
    }

    /** Shows the percent on the bar, the progress label and the start button, as the service's progress broadcast does. */
    private static Object showProgress(SpeedTestFragment fragment, int percent) {
        // binding is null once the fragment's views are gone, and then the update is dropped.
        if (fragment.binding != null) {
            fragment.binding.progressBar.setProgress(percent);
            fragment.binding.tvProgressText.setText(fragment.getString(R.string.testing_speed, percent));
            fragment.binding.btnStartTest.setText(fragment.getString(R.string.testing_speed, percent));
        }
        return Unit.INSTANCE;
    }
}
