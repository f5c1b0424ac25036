/*
 * One listener class that handles bottom-navigation selection and window insets for the main
 * activity. A menu selection maps each known item id to a fragment tag and factory and asks the
 * activity to switch, returning true only for ids it knows. Insets handling depends on kind: kind
 * 2 sets the view's top padding from the top inset of type mask 1, and other kinds set the bottom
 * margin from the bottom inset of mask 519, each plus 10dp. Both insets paths return the insets
 * unchanged rather than consuming them.
 */
package app.core;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.SimpleConnectActivity;

import java.util.LinkedHashSet;

public final class NavInsetsListener implements ItemSelectedListener, NavigationItemSelectedListener, WindowInsetsListener {
    public final int kind;
    public final SimpleConnectActivity activity;

    public NavInsetsListener(SimpleConnectActivity simpleConnectActivity, int i) {
        this.kind = i;
        this.activity = simpleConnectActivity;
    }

    @Override // app.core.NavigationItemSelectedListener
    public boolean onMenuItemSelected(MenuItem item) {
        LinkedHashSet linkedHashSet = SimpleConnectActivity.promoSendIds;
        KotlinSupport.checkNotNullParameter(item, "item");
        int itemId = item.getItemId();
        SimpleConnectActivity simpleConnectActivity = this.activity;
        // Each matched id returns true, which marks the item as selected; an unknown id returns
        // false and the selection is refused.
        if (itemId == R.id.nav_vpn) {
            simpleConnectActivity.switchFragment("vpn", new FragmentFactoryLambda(25));
            return true;
        }
        if (itemId == R.id.nav_protection) {
            simpleConnectActivity.switchFragment("protection", new FragmentFactoryLambda(26));
            return true;
        }
        if (itemId == R.id.nav_configs) {
            simpleConnectActivity.switchFragment("configs", new FragmentFactoryLambda(27));
            return true;
        }
        if (itemId == R.id.nav_speed_test) {
            simpleConnectActivity.switchFragment("speed_test", new FragmentFactoryLambda(28));
            return true;
        }
        if (itemId == R.id.nav_more) {
            simpleConnectActivity.switchFragment("more", new FragmentFactoryLambda(29));
            return true;
        }
        if (itemId != R.id.nav_paywall) {
            return false;
        }
        // The paywall uses a different factory type from the other tabs.
        simpleConnectActivity.switchFragment("paywall", new ComponentFactory2(0));
        return true;
    }

    @Override // app.core.WindowInsetsListener
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat mp) {
        switch (this.kind) {
            case 2:
                LinkedHashSet linkedHashSet2 = SimpleConnectActivity.promoSendIds;
                KotlinSupport.checkNotNullParameter(view, "view");
                Insets f2 = mp.mImpl.getInsets(1);
                KotlinSupport.checkNotNullExpressionValue(f2, "getInsets(...)");
                int paddingLeft = view.getPaddingLeft();
                int paddingBottom = view.getPaddingBottom();
                int paddingRight = view.getPaddingRight();
                // Left, right and bottom padding are kept, and the top is replaced rather than
                // added to. Example: density 2.5 and a top inset of 24px give 24 + 25 = 49px.
                view.setPadding(paddingLeft, f2.top + ((int) (10 * this.activity.getResources().getDisplayMetrics().density)), paddingRight, paddingBottom);
                return mp;
            default:
                LinkedHashSet linkedHashSet = SimpleConnectActivity.promoSendIds;
                KotlinSupport.checkNotNullParameter(view, "view");
                Insets f = mp.mImpl.getInsets(519);
                KotlinSupport.checkNotNullExpressionValue(f, "getInsets(...)");
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // If the layout params are not margin params, the view is left unchanged.
                ViewGroup.MarginLayoutParams marginLayoutParams = layoutParams instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) layoutParams : null;
                if (marginLayoutParams != null) {
                    // The margin is overwritten, not added to, so repeated insets dispatches give
                    // the same value; at density 3 a 48px inset gives 78px.
                    marginLayoutParams.bottomMargin = f.bottom + ((int) (10 * this.activity.getResources().getDisplayMetrics().density));
                    // Setting the params again requests a layout, so the new margin takes effect.
                    view.setLayoutParams(marginLayoutParams);
                }
                return mp;
        }
    }
}
