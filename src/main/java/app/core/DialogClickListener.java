package app.core;

import kotlinx.coroutines.CoroutineScope;
import kotlin.Pair;
import android.content.Context;
import android.content.DialogInterface;

import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.MoreFragment;

/**
 * kind 0 handles the language picker; any other kind starts the repair task.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MoreFragment fragment;

    public DialogClickListener(MoreFragment moreFragment, int i) {
        this.kind = i;
        this.fragment = moreFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int i = this.kind;
        MoreFragment moreFragment = this.fragment;
        switch (i) {
            case 0:
                // which indexes LANGUAGES, and the first of each pair is the language tag. An
                // empty tag maps to AppLocales.EMPTY instead of being parsed.
                String str = (String) ((Pair) MoreFragment.LANGUAGES.get(which)).first;
                Context context = moreFragment.getContext();
                if (context != null) {
                    // The choice is saved before the locale is applied. With no context, nothing
                    // is saved or applied, but the dialog still closes.
                    context.getSharedPreferences("language_prefs", 0).edit().putString("selected_language", str).apply();
                    AppLocales locales;
                    if (str.length() == 0) {
                        locales = AppLocales.EMPTY;
                    } else {
                        locales = AppLocales.forLanguageTags(str);
                    }
                    KotlinSupport.checkNotNull(locales);
                    AppLocaleDelegate.setApplicationLocales(locales);
                    moreFragment.updateLanguageLabel();
                }
                dialog.dismiss();
                return;
            default:
                // busy blocks a second repair from starting while this flag is set.
                if (moreFragment.busy) {
                    return;
                }
                moreFragment.busy = true;
                ViewBindings viewBindings = moreFragment.binding;
                // UI changes are skipped when the binding is gone, but the repair still launches.
                if (viewBindings != null) {
                    viewBindings.spinnerPrimary.setVisibility(0);
                    ViewBindings viewBindings2 = moreFragment.binding;
                    KotlinSupport.checkNotNull(viewBindings2);
                    viewBindings2.iconView.setVisibility(8);
                    ViewBindings viewBindings3 = moreFragment.binding;
                    KotlinSupport.checkNotNull(viewBindings3);
                    viewBindings3.labelThree.setText(moreFragment.getString(R.string.settings_repair_running));
                    ViewBindings viewBindings4 = moreFragment.binding;
                    KotlinSupport.checkNotNull(viewBindings4);
                    viewBindings4.rowFourteen.setEnabled(false);
                }
                CoroutineScope scope = KotlinSupport.lifecycleScope(moreFragment);
                SchedulerDispatcher defaultDispatcher = DispatcherRegistry.defaultDispatcher;
                // The repair runs on the IO dispatcher inside the fragment's lifecycle scope.
                CoroutineLauncher.launch(scope, IoDispatcher.INSTANCE, null, new RepairCoroutine(moreFragment, null), 2);
                return;
        }
    }
}
