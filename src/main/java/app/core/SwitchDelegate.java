/*
 * One class serving several listener roles: kind picks the behaviour and target holds the object
 * each role works on. Navigation selections restart the simple connect screen on the chosen tab,
 * and the splash condition waits for navigation to begin. The analyzer either forwards frames or
 * decodes link codes from camera frames, and the insets listener pads the diagnostics screen or
 * hands off to the lifecycle picker. Each branch casts target, so kind and target type must match.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;
import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.dalrinia.vpn.lifecycle.LifecycleDebugPicker;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.DiagnosticsActivity;
import com.dalrinia.vpn.ui.LinkCodeScannerActivity;
import com.dalrinia.vpn.ui.SimpleConnectActivity;
import com.dalrinia.vpn.ui.SplashActivity;
import com.google.android.material.navigation.NavigationBarView;
import com.google.zxing.InvertedLuminanceSource;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SwitchDelegate implements NavigationBarView.OnItemSelectedListener, OnApplyWindowInsetsListener, ImageAnalysis.Analyzer, SplashScreen.KeepOnScreenCondition {
    /**
     * Only analyze and onApplyWindowInsets branch on kind; the navigation and splash methods
     * ignore it.
     */
    public final int kind;
    public final Object target;

    public SwitchDelegate(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        Activity activity = (Activity) this.target;
        Intrinsics.checkNotNullParameter(menuItem, "item");
        // Selecting the more item starts nothing, yet true is still returned, so the item still
        // counts as selected.
        if (menuItem.getItemId() != R.id.nav_more) {
            Intent intent = new Intent(activity, SimpleConnectActivity.class);
            intent.putExtra("selected_tab_id", menuItem.getItemId());
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the connect screen;
            // finishing this activity with a zero transition makes the tab switch look in place.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
        return true;
    }

    @Override
    public final boolean shouldKeepOnScreen() {
        // The splash stays on screen until navigationStarted becomes true.
        return !((SplashActivity) this.target).navigationStarted;
    }

    @Override
    public void analyze(ImageProxy frame) {
        switch (this.kind) {
            // Kind 15 forwards the frame as is; this branch does not close it itself.
            case 15:
                ((ImageAnalysis.Analyzer) this.target).analyze(frame);
                return;
            default:
                LinkCodeScannerActivity linkCodeScannerActivity = (LinkCodeScannerActivity) this.target;
                // busy gates the work: while a decoded link is being handled, frames are skipped
                // but still closed.
                AtomicBoolean busy = linkCodeScannerActivity.busy;
                try {
                    if (!busy.get()) {
                        // Only the first plane is copied, in full with any row padding, and its
                        // row stride is passed alongside the frame's width and height.
                        ImageProxy.PlaneProxy imagePlane = frame.getPlanes()[0];
                        byte[] data = new byte[imagePlane.getBuffer().remaining()];
                        imagePlane.getBuffer().get(data);
                        PlanarLuminanceSource planarLuminanceSource = new PlanarLuminanceSource(data, imagePlane.getRowStride(), frame.getHeight(), frame.getWidth(), frame.getHeight());
                        String decodeLink = linkCodeScannerActivity.decodeLink(planarLuminanceSource);
                        // If the plain image yields no link, an inverted copy is tried, which
                        // covers light codes on dark backgrounds; a second null skips this frame.
                        if (decodeLink == null && (decodeLink = linkCodeScannerActivity.decodeLink(new InvertedLuminanceSource(planarLuminanceSource))) == null) {
                            return;
                        }
                        // compareAndSet lets only one frame claim the flag, so a link found on
                        // several frames in a row reaches the UI thread once.
                        if (busy.compareAndSet(false, true)) {
                            linkCodeScannerActivity.runOnUiThread(new AnimationEndAction(linkCodeScannerActivity, 2, decodeLink));
                        }
                    }
                    return;
                } finally {
                    // Closing in finally covers every path, including early returns and decode
                    // exceptions, so the camera can deliver the next frame.
                    frame.close();
                }
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        switch (this.kind) {
            case 12:
                DiagnosticsActivity diagnosticsActivity = (DiagnosticsActivity) this.target;
                Intrinsics.checkNotNullParameter(view, "v");
                // Top comes from the first type mask and bottom from the second; each is added to
                // its fixed base padding, so a 24 px top inset gives dpToPx(16) + 24.
                int top = windowInsetsCompat.getInsets(1).top;
                int bottom = windowInsetsCompat.getInsets(2).bottom;
                view.setPadding(diagnosticsActivity.dpToPx(20), diagnosticsActivity.dpToPx(16) + top, diagnosticsActivity.dpToPx(20), diagnosticsActivity.dpToPx(24) + bottom);
                // The insets are returned unconsumed, so child views still receive them.
                return windowInsetsCompat;
            default:
                // Any other kind hands the view and insets to the lifecycle picker's own handler.
                return LifecycleDebugPicker.applyWindowInsets((LifecycleDebugPicker) this.target, view, windowInsetsCompat);
        }
    }
}
