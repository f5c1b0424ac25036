package app.core;

import android.view.View;

import com.dalrinia.vpn.ui.LinkCodeScannerActivity;

/** Scanner buttons: 0 closes the scanner, 1 switches to typing the code by hand. */
public final class ScannerClickListener implements View.OnClickListener {
    public final LinkCodeScannerActivity activity;
    public final int kind;

    public ScannerClickListener(LinkCodeScannerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (kind == 0) {
            activity.finish();
        } else {
            activity.finishWithManualEntry();
        }
    }
}
