/*
 * Routes taps on several buttons of the about screen to one handler, picking the action from the
 * integer given at construction. 0 closes the activity and 1 opens the system app-details settings
 * page for this package. 2, 3 and 4 open the legal screen with a different document_type extra,
 * and any other value opens the open-source licenses screen. Every action runs against the
 * activity held in the listener.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dalrinia.vpn.ui.AboutMenuActivity;
import com.dalrinia.vpn.ui.LegalActivity;
import com.dalrinia.vpn.ui.OssLicensesActivity;

public final class AboutMenuClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value outside 0 to 4 falls through to the licenses
     * screen.
     */
    public final int type;
    public final AboutMenuActivity this$0;

    public AboutMenuClickListener(AboutMenuActivity aboutMenuActivity, int i) {
        this.type = i;
        this.this$0 = aboutMenuActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                AboutMenuActivity this$0 = this.this$0;
                this$0.finish();
                break;
            case 1:
                AboutMenuActivity this$02 = this.this$0;
                // Starting the settings activity can fail on some devices; any exception is
                // swallowed, so the click simply does nothing instead of crashing.
                try {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + this$02.getPackageName()));
                    this$02.startActivity(intent);
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 2:
                AboutMenuActivity this$03 = this.this$0;
                Intent intent2 = new Intent(this$03, LegalActivity.class);
                // Cases 2, 3 and 4 differ only in the value of this extra.
                intent2.putExtra("document_type", "privacy_policy");
                this$03.startActivity(intent2);
                break;
            case 3:
                AboutMenuActivity this$04 = this.this$0;
                Intent intent3 = new Intent(this$04, LegalActivity.class);
                intent3.putExtra("document_type", "terms_of_service");
                this$04.startActivity(intent3);
                break;
            case 4:
                AboutMenuActivity this$05 = this.this$0;
                Intent intent4 = new Intent(this$05, LegalActivity.class);
                intent4.putExtra("document_type", "license_agreement");
                this$05.startActivity(intent4);
                break;
            default:
                AboutMenuActivity this$06 = this.this$0;
                this$06.startActivity(new Intent(this$06, OssLicensesActivity.class));
                break;
        }
    }
}
