/*
 * Reads and clears three fields of an InputMethodManager through reflective Field handles that the
 * caller supplies. Each method turns an access failure into a neutral result, false or null, so
 * callers see failure as absence rather than as an exception. The fields must belong to
 * InputMethodManager and already be accessible; the constructor checks neither.
 */
package app.core;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public final class InputMethodFieldAccessor extends InputMethodAccessor {

    public final Field servedObjectField;
    public final Field servedViewField;
    public final Field pendingViewField;

    public InputMethodFieldAccessor(Field servedObjectField, Field servedViewField, Field pendingViewField) {
        this.servedObjectField = servedObjectField;
        this.servedViewField = servedViewField;
        this.pendingViewField = pendingViewField;
    }

    @Override
    public final boolean clearPendingView(InputMethodManager imm) {
        try {
            // Setting null drops the manager's reference to the pending view; true means only that
            // the write went through.
            this.pendingViewField.set(imm, null);
            return true;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    @Override
    public final Object getServedObject(InputMethodManager imm) {
        try {
            // A null return cannot tell a failed read from a field that holds null.
            return this.servedObjectField.get(imm);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    @Override
    public final View getServedView(InputMethodManager imm) {
        try {
            Object obj = this.servedViewField.get(imm);
            // Null or a non-View value gives null instead of a cast failure.
            if (obj instanceof View) {
                return (View) obj;
            }
            return null;
        } catch (IllegalAccessException | ClassCastException e) {
            return null;
        }
    }
}
