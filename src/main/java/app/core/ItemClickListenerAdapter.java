/*
 * Serves item clicks for three kinds of target, chosen by mode: 0 is a spinner popup, 1 is a list
 * fragment, and any other value is a dropdown text view. For the popup and the text view, it
 * copies the clicked item into the owning widget, forwards the click to that widget's own listener
 * when one exists, and then dismisses the popup.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

public final class ItemClickListenerAdapter implements AdapterView.OnItemClickListener {
    public final int mode;
    public final Object target;

    public ItemClickListenerAdapter(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        switch (this.mode) {
            case 0:
                SpinnerPopup popup = (SpinnerPopup) this.target;
                AdapterView spinner = popup.spinner;
                spinner.setSelection(i);
                // The forwarded click uses the popup adapter's item id for position i.
                if (spinner.getOnItemClickListener() != null) {
                    spinner.performItemClick(view, i, popup.adapter.getItemId(i));
                }
                popup.dismiss();
                break;
            case 1:
                ListFragment listFragment = (ListFragment) this.target;
                ListView listView = (ListView) adapterView;
                listFragment.getClass();
                break;
            default:
                DropdownTextView textView = (DropdownTextView) this.target;
                // A negative position means no row was clicked directly, so the item comes from
                // the popup list's selection while the popup is showing, and is null otherwise.
                Object listSelectionItem = i < 0 ? textView.popup.popupWindow.isShowing() ? textView.popup.listView.getSelectedItem() : null : textView.getAdapter().getItem(i);
                textView.setText(DropdownTextView.convertSelection(textView, listSelectionItem), false);
                AdapterView.OnItemClickListener onItemClickListener = textView.getOnItemClickListener();
                if (onItemClickListener != null) {
                    // Without a view or a valid position, the forwarded event falls back to the
                    // popup's selected view, position and id, or to null, -1 and Long.MIN_VALUE
                    // when the popup is hidden.
                    if (view == null || i < 0) {
                        view = textView.popup.popupWindow.isShowing() ? textView.popup.listView.getSelectedView() : null;
                        i = !textView.popup.popupWindow.isShowing() ? -1 : textView.popup.listView.getSelectedItemPosition();
                        j = !textView.popup.popupWindow.isShowing() ? Long.MIN_VALUE : textView.popup.listView.getSelectedItemId();
                    }
                    onItemClickListener.onItemClick(textView.popup.listView, view, i, j);
                }
                textView.popup.dismiss();
                break;
        }
    }
}
