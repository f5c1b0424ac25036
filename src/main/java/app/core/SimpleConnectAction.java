/*
 * Function object whose kind selects one of two actions for SimpleConnectActivity. Kind 0 inflates
 * the activity layout and binds its views, or throws if any of them is missing. Any other kind
 * reads the header and footer positions, passes changed values to the shared EdgeInsets listeners,
 * and resizes the top and bottom scrims to match. The second action reads views through the
 * activity's binding, so it needs the binding from the first action to be in place.
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.SimpleConnectActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class SimpleConnectAction implements Function0<Object> {
    /**
     * 0 builds the view binding; any other value runs the inset and scrim update.
     */
    public final int kind;
    public final SimpleConnectActivity activity;

    public SimpleConnectAction(SimpleConnectActivity simpleConnectActivity, int i) {
        this.kind = i;
        this.activity = simpleConnectActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                LayoutInflater layoutInflater = this.activity.getLayoutInflater();
                // The layout is inflated with no parent and is not attached, so nothing is added
                // to the screen here.
                View inflate = layoutInflater.inflate(R.layout.activity_simple_connect, (ViewGroup) null, false);
                // i2 holds the ID of the view being looked up, so a failed lookup names that view
                // in the exception.
                int i2 = R.id.bottomNav;
                BottomNavigationView bottomNavigationView = (BottomNavigationView) ViewBindings.findChildViewById(inflate, R.id.bottomNav);
                if (bottomNavigationView != null) {
                    i2 = R.id.bottomScrim;
                    View n = ViewBindings.findChildViewById(inflate, R.id.bottomScrim);
                    if (n != null) {
                        i2 = R.id.btnHeaderChat;
                        ImageView imageView = (ImageView) ViewBindings.findChildViewById(inflate, R.id.btnHeaderChat);
                        if (imageView != null) {
                            i2 = R.id.container;
                            // The container is only checked to be present; it is not passed to the
                            // binding.
                            if (((FrameLayout) ViewBindings.findChildViewById(inflate, R.id.container)) != null) {
                                i2 = R.id.ivHeaderAvatar;
                                ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(inflate, R.id.ivHeaderAvatar);
                                if (imageView2 != null) {
                                    i2 = R.id.ivLogoHeader;
                                    LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(inflate, R.id.ivLogoHeader);
                                    if (linearLayout != null) {
                                        i2 = R.id.sectionFooter;
                                        LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(inflate, R.id.sectionFooter);
                                        if (linearLayout2 != null) {
                                            i2 = R.id.sectionHeader;
                                            LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(inflate, R.id.sectionHeader);
                                            if (linearLayout3 != null) {
                                                i2 = R.id.topScrim;
                                                View n2 = ViewBindings.findChildViewById(inflate, R.id.topScrim);
                                                if (n2 != null) {
                                                    // The binding's root is the inflated view, cast to
                                                    // ConstraintLayout.
                                                    return new ActivityMainBinding((ConstraintLayout) inflate, bottomNavigationView, n, imageView, imageView2, linearLayout, linearLayout2, linearLayout3, n2);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached only when a lookup returned null; the message holds the resource name of
                // that ID.
                throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i2)));
            default:
                View root = this.activity.getBinding().rootView;
                Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
                // The bottom of the header, measured in its parent's coordinates, becomes the
                // height of the top scrim.
                int bottom = this.activity.getBinding().sectionHeader.getBottom();
                // The footer offset runs from the footer top to the root bottom, only when the
                // footer is visible and laid out; height 2000 with footer top 1850 gives 150.
                int top = (this.activity.getBinding().sectionFooter.getVisibility() != View.VISIBLE || root.getHeight() <= 0) ? 0 : root.getHeight() - this.activity.getBinding().sectionFooter.getTop();
                // Before layout the root height is 0, so nothing changes and no listener runs.
                if (root.getHeight() > 0) {
                    // Listeners run only when either value differs from the stored pair; a second
                    // call with 120 and 150 after the pair 120 and 150 is already stored does
                    // nothing.
                    if (!(bottom == EdgeInsets.lastBottom && top == EdgeInsets.lastOffset)) {
                        EdgeInsets.lastBottom = bottom;
                        EdgeInsets.lastOffset = top;
                        // The loop reads a snapshot of the copy-on-write list, so a listener that
                        // adds or removes listeners does not break it.
                        for (Function0<?> invoke : (CopyOnWriteArrayList<Function0<?>>) EdgeInsets.listeners) {
                            invoke.invoke();
                        }
                    }
                    ViewGroup.LayoutParams layoutParams = this.activity.getBinding().topScrim.getLayoutParams();
                    // A scrim is left alone when it has no layout params, when the value is 0 or
                    // less, or when the height already matches, so an unchanged layout triggers no
                    // extra setLayoutParams call.
                    if (!(layoutParams == null || bottom <= 0 || layoutParams.height == bottom)) {
                        layoutParams.height = bottom;
                        this.activity.getBinding().topScrim.setLayoutParams(layoutParams);
                    }
                    ViewGroup.LayoutParams layoutParams2 = this.activity.getBinding().bottomScrim.getLayoutParams();
                    // When the footer is hidden, top is 0, so the bottom scrim keeps its last
                    // height.
                    if (!(layoutParams2 == null || top <= 0 || layoutParams2.height == top)) {
                        layoutParams2.height = top;
                        this.activity.getBinding().bottomScrim.setLayoutParams(layoutParams2);
                    }
                }
                // Both kinds return something: kind 0 returns the binding, and this kind returns
                // Unit.
                return Unit.INSTANCE;
        }
    }
}
