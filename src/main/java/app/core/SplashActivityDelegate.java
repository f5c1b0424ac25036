/*
 * Splash-screen delegate for the splash activity. install applies theme attributes and sets a
 * hierarchy listener on the window's decor view. setKeepCondition stores the condition and swaps
 * any earlier pre-draw listener on the content view for a new one, so repeated calls do not pile
 * up listeners from this delegate.
 */
package app.core;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.dalrinia.vpn.ui.SplashActivity;

public final class SplashActivityDelegate extends SplashScreenImplBase {
    public SplashPreDrawListener preDrawListener;
    public final SplashHierarchyListener hierarchyListener;

    public SplashActivityDelegate(SplashActivity splashActivity) {
        super(splashActivity);
        this.hierarchyListener = new SplashHierarchyListener(this, splashActivity);
    }

    @Override
    public final void setKeepCondition(SwitchDelegate switchDelegate) {
        this.keepCondition = switchDelegate;
        // android.R.id.content is the framework's content container; its tree observer receives
        // the pre-draw listener.
        View rootView = ((SplashActivity) this.activity).findViewById(android.R.id.content);
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        SplashPreDrawListener splashPreDrawListener = this.preDrawListener;
        // Removal is skipped when the observer is no longer alive, because changing a dead
        // observer throws.
        if (splashPreDrawListener != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(splashPreDrawListener);
        }
        SplashPreDrawListener splashPreDrawListener2 = new SplashPreDrawListener(this, rootView, 1);
        // The new listener is stored so the next call can remove it before adding another.
        this.preDrawListener = splashPreDrawListener2;
        viewTreeObserver.addOnPreDrawListener(splashPreDrawListener2);
    }

    @Override
    public final void install() {
        SplashActivity splashActivity = (SplashActivity) this.activity;
        Resources.Theme theme = splashActivity.getTheme();
        KotlinSupport.checkExpressionNotNull(theme, "activity.theme");
        // A fresh TypedValue is supplied to hold theme attribute lookups.
        applyTheme(theme, new TypedValue());
        ((ViewGroup) splashActivity.getWindow().getDecorView()).setOnHierarchyChangeListener(this.hierarchyListener);
    }
}
