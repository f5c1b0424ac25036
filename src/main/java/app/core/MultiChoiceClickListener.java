/*
 * Keeps a multi-select preference dialog's pending selection in step with the checkboxes: the
 * tapped entry's value is added to the dialog's new-values set when checked and removed when
 * unchecked. The dialog's changed flag is OR-ed with whether the set actually changed. Once any
 * change happens the flag therefore stays true, even if a later click undoes it.
 */
package app.core;

import android.content.DialogInterface;

import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;

import java.util.HashSet;

public final class MultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener {
    public final MultiSelectListPreferenceDialogFragmentCompat dialog;

    public MultiChoiceClickListener(MultiSelectListPreferenceDialogFragmentCompat multiSelectListPreferenceDialogFragmentCompat) {
        this.dialog = multiSelectListPreferenceDialogFragmentCompat;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i, boolean z) {
        MultiSelectListPreferenceDialogFragmentCompat multiSelectListPreferenceDialogFragmentCompat = this.dialog;
        HashSet hashSet = multiSelectListPreferenceDialogFragmentCompat.mNewValues;
        if (z) {
            boolean z3 = multiSelectListPreferenceDialogFragmentCompat.mPreferenceChanged;
            // Checking an entry whose value is already in the set adds nothing, so the flag keeps
            // its previous value.
            multiSelectListPreferenceDialogFragmentCompat.mPreferenceChanged = hashSet.add(multiSelectListPreferenceDialogFragmentCompat.mEntryValues[i].toString()) | z3;
            return;
        }
        boolean z4 = multiSelectListPreferenceDialogFragmentCompat.mPreferenceChanged;
        multiSelectListPreferenceDialogFragmentCompat.mPreferenceChanged = hashSet.remove(multiSelectListPreferenceDialogFragmentCompat.mEntryValues[i].toString()) | z4;
    }
}
