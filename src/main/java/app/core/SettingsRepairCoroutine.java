/*
 * Eight one-shot coroutine bodies for a settings screen share this class, chosen by kind. Kind 0
 * reloads the server list through the fragment's view model. Kinds 1 to 6 show a long toast:
 * success for 1 and 4, failure for 2, 5 and 6, and no internet for 3. Kind 7 restores the repair
 * row after the work ends. None of the bodies suspends, so each runs straight through on first
 * resume. create and invoke both build a fresh instance with the same kind and fragment, so one
 * instance serves as a template for many launches.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;
import android.content.Context;
import android.widget.Toast;

import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.MoreFragment;
import com.dalrinia.vpn.viewmodel.MainViewModel;

public final class SettingsRepairCoroutine extends SuspendLambda implements Function2 {
    /**
     * Any kind above 7 behaves like 7, because every switch sends it to the default branch.
     */
    public final int kind;
    public final MoreFragment fragment;

    /**
     * The 2 passed to super is the lambda's arity: the scope plus the continuation.
     */
    public SettingsRepairCoroutine(MoreFragment moreFragment, Continuation continuation2, int i) {
        super(2, continuation2);
        kind = i;
        fragment = moreFragment;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation2) {
        switch (kind) {
            case 0:
                return new SettingsRepairCoroutine(fragment, continuation2, 0);
            case 1:
                return new SettingsRepairCoroutine(fragment, continuation2, 1);
            case 2:
                return new SettingsRepairCoroutine(fragment, continuation2, 2);
            case 3:
                return new SettingsRepairCoroutine(fragment, continuation2, 3);
            case 4:
                return new SettingsRepairCoroutine(fragment, continuation2, 4);
            case 5:
                return new SettingsRepairCoroutine(fragment, continuation2, 5);
            case 6:
                return new SettingsRepairCoroutine(fragment, continuation2, 6);
            default:
                return new SettingsRepairCoroutine(fragment, continuation2, 7);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = kind;
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation2 = (Continuation) obj2;
        switch (i) {
            case 0:
                // Kinds 0 and 7 build the instance directly and return Unit themselves rather than
                // the body's result. Because neither body suspends, the outcome is the same.
                SettingsRepairCoroutine settingsRepairCoroutine = new SettingsRepairCoroutine(fragment, continuation2, 0);
                Unit unit = Unit.INSTANCE;
                settingsRepairCoroutine.invokeSuspend(unit);
                return unit;
            case 1:
                // Kinds 1 to 6 go through create and pass the body's return value back, which is
                // Unit in every branch.
                return ((SettingsRepairCoroutine) create(coroutineScope, continuation2)).invokeSuspend(Unit.INSTANCE);
            case 2:
                return ((SettingsRepairCoroutine) create(coroutineScope, continuation2)).invokeSuspend(Unit.INSTANCE);
            case 3:
                return ((SettingsRepairCoroutine) create(coroutineScope, continuation2)).invokeSuspend(Unit.INSTANCE);
            case 4:
                return ((SettingsRepairCoroutine) create(coroutineScope, continuation2)).invokeSuspend(Unit.INSTANCE);
            case 5:
                return ((SettingsRepairCoroutine) create(coroutineScope, continuation2)).invokeSuspend(Unit.INSTANCE);
            case 6:
                return ((SettingsRepairCoroutine) create(coroutineScope, continuation2)).invokeSuspend(Unit.INSTANCE);
            default:
                SettingsRepairCoroutine settingsRepairCoroutine2 = new SettingsRepairCoroutine(fragment, continuation2, 7);
                Unit unit2 = Unit.INSTANCE;
                settingsRepairCoroutine2.invokeSuspend(unit2);
                return unit2;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = kind;
        Unit unit = Unit.INSTANCE;
        MoreFragment moreFragment = fragment;
        switch (i) {
            case 0:
                // throwOnFailure rethrows the exception when the coroutine was resumed with a
                // failed Result, so the body never runs after a failure.
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                ((MainViewModel) moreFragment.viewModel.getValue()).reloadServers();
                return unit;
            case 1:
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                // getContext is null once the fragment is detached, so the toast is skipped
                // instead of crashing.
                Context context = moreFragment.getContext();
                if (context != null) {
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(context, R.string.settings_repair_success, 1).show();
                }
                return unit;
            case 2:
                CoroutineSingletons coroutineSingletons3 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                Context context2 = moreFragment.getContext();
                if (context2 != null) {
                    Toast.makeText(context2, R.string.settings_repair_failed, 1).show();
                }
                return unit;
            case 3:
                CoroutineSingletons coroutineSingletons4 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                Context context3 = moreFragment.getContext();
                // Kind 3 differs from the other toast kinds only in showing the no-internet
                // message.
                if (context3 != null) {
                    Toast.makeText(context3, R.string.no_internet_message, 1).show();
                }
                return unit;
            case 4:
                CoroutineSingletons coroutineSingletons5 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                Context context4 = moreFragment.getContext();
                if (context4 != null) {
                    Toast.makeText(context4, R.string.settings_repair_success, 1).show();
                }
                return unit;
            case 5:
                CoroutineSingletons coroutineSingletons6 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                Context context5 = moreFragment.getContext();
                if (context5 != null) {
                    Toast.makeText(context5, R.string.settings_repair_failed, 1).show();
                }
                return unit;
            case 6:
                CoroutineSingletons coroutineSingletons7 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                Context context6 = moreFragment.getContext();
                if (context6 != null) {
                    Toast.makeText(context6, R.string.settings_repair_failed, 1).show();
                }
                return unit;
            default:
                CoroutineSingletons coroutineSingletons8 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                ViewBindings binding = moreFragment.binding;
                // A null binding skips the whole reset.
                if (binding != null) {
                    // 8 is View.GONE and 0 is View.VISIBLE, so the progress spinner is swapped
                    // back for the icon.
                    binding.spinnerPrimary.setVisibility(8);
                    binding.iconView.setVisibility(0);
                    // Fragment.getString throws if the fragment is not attached to a context,
                    // unlike the null-checked toasts above.
                    binding.labelThree.setText(moreFragment.getString(R.string.settings_repair_connection_desc));
                    // Re-enables the row so it can be tapped again.
                    binding.rowFourteen.setEnabled(true);
                }
                return unit;
        }
    }
}
