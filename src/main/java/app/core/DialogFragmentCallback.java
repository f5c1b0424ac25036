/*
 * Callback tied to a DialogFragment whose b method branches on kind. For kinds other than 0 and 1,
 * a non-null in1 value makes it move the fragment's view into the fragment's dialog held in f0,
 * but only when the b0 flag is set.
 */
package app.core;

import android.view.View;

import androidx.biometric.FingerprintDialogFragment;
import androidx.fragment.app.DialogFragment;

import app.core.h52;
import app.core.in1;

import java.util.Objects;

public final class DialogFragmentCallback implements h52 {
    public final int kind;
    public final DialogFragment fragment;

    public DialogFragmentCallback(DialogFragment dialogFragment, int i) {
        this.kind = i;
        this.fragment = dialogFragment;
    }

    @Override
    public final void b(Object obj) {
        switch (this.kind) {
        case 0:
            ((FingerprintDialogFragment) this.fragment).getClass();
            throw null;
        case 1:
            ((FingerprintDialogFragment) this.fragment).getClass();
            throw null;
        default:
            // A null value leaves the fragment untouched.
            if (((in1) obj) != null) {
                DialogFragment dialogFragment = this.fragment;
                if (dialogFragment.b0) {
                    View viewRequireView = dialogFragment.requireView();
                    // A view that already has a parent cannot also become the dialog's content, so
                    // this fails fast instead of re-parenting it.
                    if (viewRequireView.getParent() != null) {
                        throw new IllegalStateException("DialogFragment can not be attached to a container view");
                    }
                    // With no dialog in f0, the view stays where it is.
                    if (dialogFragment.f0 != null) {
                        if (androidx.fragment.app.w.K(3)) {
                            Objects.toString(dialogFragment.f0);
                        }
                        // The dialog's content becomes the fragment's own view.
                        dialogFragment.f0.setContentView(viewRequireView);
                        break;
                    }
                }
            }
            break;
        }
    }
}
