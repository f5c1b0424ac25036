/*
 * Handles clicks for two dialogs of a settings fragment, chosen by kind. Kind 0 applies the picked
 * language: it saves the tag in shared preferences, sets the app-wide locale list, refreshes the
 * label and dismisses the dialog. Any other kind starts a connection repair: the fragment's busy
 * flag blocks a second start, the repair card switches to its running look, and the repair
 * coroutine is launched on the IO dispatcher in the fragment's lifecycle scope.
 */
package app.core;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.lifecycle.LifecycleOwnerKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.MoreFragment;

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
                // empty tag maps to LocaleListCompat.getEmptyLocaleList() instead of being parsed.
                String str = (String) ((Pair) MoreFragment.Companion.getLANGUAGES().get(which)).getFirst();
                // With no context, nothing is saved or applied, but the dialog is still dismissed
                // below.
                Context context = moreFragment.getContext();
                if (context != null) {
                    // apply() writes in the background, so the locale change below does not wait
                    // for the disk.
                    context.getSharedPreferences("language_prefs", 0).edit().putString("selected_language", str).apply();
                    LocaleListCompat locales;
                    if (str.length() == 0) {
                        locales = LocaleListCompat.getEmptyLocaleList();
                    } else {
                        locales = LocaleListCompat.forLanguageTags(str);
                    }
                    Intrinsics.checkNotNull(locales);
                    AppCompatDelegate.setApplicationLocales(locales);
                    moreFragment.updateLanguageLabel();
                }
                dialog.dismiss();
                return;
            default:
                // While a repair is running, further clicks do nothing; the flag is set before any
                // UI or coroutine work.
                if (moreFragment.busy) {
                    return;
                }
                moreFragment.busy = true;
                FragmentMoreNewBinding viewBindings = moreFragment.binding;
                // When the binding is gone, the UI updates are skipped but the repair still
                // launches.
                if (viewBindings != null) {
                    viewBindings.progressRepair.setVisibility(View.VISIBLE);
                    FragmentMoreNewBinding viewBindings2 = moreFragment.binding;
                    Intrinsics.checkNotNull(viewBindings2);
                    viewBindings2.ivRepairChevron.setVisibility(View.GONE);
                    FragmentMoreNewBinding viewBindings3 = moreFragment.binding;
                    Intrinsics.checkNotNull(viewBindings3);
                    viewBindings3.tvRepairDesc.setText(moreFragment.getString(R.string.settings_repair_running));
                    FragmentMoreNewBinding viewBindings4 = moreFragment.binding;
                    Intrinsics.checkNotNull(viewBindings4);
                    // A disabled card ignores further taps while the progress indicator is shown.
                    viewBindings4.cardRepairConnection.setEnabled(false);
                }
                CoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(moreFragment);
                CoroutineDispatcher defaultDispatcher = Dispatchers.getDefault();
                // Because it runs in the fragment's lifecycle scope, the job is cancelled when
                // that lifecycle is destroyed; the IO dispatcher keeps the repair off the main
                // thread.
                BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> RepairCoroutineKt.repairConnection(moreFragment, c));
                return;
        }
    }
}
