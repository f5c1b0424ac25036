package app.core;

import android.view.View;

import com.dalrinia.vpn.ui.LegalActivity;

/** Legal document buttons: 0 back and 1 close end the screen, 2 retries loading the document. */
public final class LegalDocumentClickListener implements View.OnClickListener {
    public final LegalActivity activity;
    public final int kind;

    public LegalDocumentClickListener(LegalActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (kind == 2) {
            activity.loadDocument();
        } else {
            activity.finish();
        }
    }
}
