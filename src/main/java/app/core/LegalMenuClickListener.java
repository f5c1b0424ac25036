package app.core;

import android.content.Intent;
import android.view.View;

import com.dalrinia.vpn.ui.LegalActivity;
import com.dalrinia.vpn.ui.LegalMenuActivity;

/** Legal menu rows: 0 closes the menu, 1 privacy policy, 2 terms of service, 3 licence agreement. */
public final class LegalMenuClickListener implements View.OnClickListener {
    public final LegalMenuActivity activity;
    public final int kind;

    public LegalMenuClickListener(LegalMenuActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        String type;
        switch (kind) {
            case 0: activity.finish(); return;
            case 1: type = "privacy_policy"; break;
            case 2: type = "terms_of_service"; break;
            default: type = "license_agreement"; break;
        }
        activity.startActivity(new Intent(activity, LegalActivity.class).putExtra("document_type", type));
    }
}
