/*
 * Hosts a full-screen camera preview for reading barcodes, with two buttons laid over it. onCreate
 * draws the layout edge to edge, checks that every required view exists, and then either ends at
 * once with a manual-entry result when camera permission is missing or waits for the camera
 * provider future, whose listener runs on the main thread. decodeLink turns one luminance frame
 * into text through a shared ZXing reader and a fixed hint map, and returns null when no code is
 * found. The activity owns a single-thread executor that onDestroy shuts down.
 */
package com.dalrinia.vpn.ui;

import app.core.ActivityLinkCodeScannerBinding;
import app.core.AnimationEndAction;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewbinding.ViewBindings;
import com.google.zxing.DecodeHintType;
import com.google.zxing.common.HybridBinarizer;
import app.core.InsetsListeners;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.LuminanceSource;
import app.core.ScannerClickListener;
import kotlin.Pair;
import kotlin.collections.MapsKt;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalrinia.vpn.site.R;
import com.google.android.material.button.MaterialButton;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LinkCodeScannerActivity extends BaseActivity {

    public static final int DEFAULT_MODE = 0;

    /**
     * Intent extra key that finishWithManualEntry sets to true.
     */
    private static final String RESULT_MANUAL_ENTRY = "MANUAL_ENTRY";
    private static final int RESULT_CODE_NONE = Activity.RESULT_CANCELED;

    /**
     * Single background thread owned by this activity; onDestroy shuts it down so it takes no new
     * tasks after the screen is gone.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * One reader reused by every decodeLink call instead of building one per frame.
     */
    public final MultiFormatReader reader = new MultiFormatReader();
    /**
     * TRY_HARDER trades speed for a more thorough search, and CHARACTER_SET makes byte-mode
     * content read as UTF-8; the map is held as Object and cast back to Map in decodeLink.
     */
    public final Object hints = MapsKt.mapOf(
            new Pair(DecodeHintType.TRY_HARDER, Boolean.TRUE),
            new Pair(DecodeHintType.CHARACTER_SET, "UTF-8")
    );

    public ActivityLinkCodeScannerBinding binding;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw under the status and navigation bars, so the overlay gets the
        // system-bar insets through the listener attached below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        // The controller picks its implementation for the running API level. Passing false asks
        // for light status-bar icons over the dark camera screen.
        new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(false);
        View root0 = getLayoutInflater().inflate(R.layout.activity_link_code_scanner, null, false);
        // i always holds the id being looked up, so when a lookup returns null the exception at
        // the end names exactly that view.
        int i = R.id.btnClose;
        MaterialButton btnClose = (MaterialButton) ViewBindings.findChildViewById(root0, i);
        if (btnClose != null) {
            i = R.id.btnManual;
            MaterialButton btnManual = (MaterialButton) ViewBindings.findChildViewById(root0, i);
            if (btnManual != null) {
                i = R.id.frame;
                ScanCornerFrameView frame = (ScanCornerFrameView) ViewBindings.findChildViewById(root0, i);
                if (frame != null) {
                    i = R.id.overlay;
                    ConstraintLayout overlay = (ConstraintLayout) ViewBindings.findChildViewById(root0, i);
                    if (overlay != null) {
                        i = R.id.preview;
                        PreviewView preview = (PreviewView) ViewBindings.findChildViewById(root0, i);
                        if (preview != null) {
                            i = R.id.tvHint;
                            TextView tvHint = (TextView) ViewBindings.findChildViewById(root0, i);
                            if (tvHint != null) {
                                i = R.id.tvTitle;
                                TextView tvTitle = (TextView) ViewBindings.findChildViewById(root0, i);
                                if (tvTitle != null) {
                                    // frame, tvHint and tvTitle must exist for the screen to open,
                                    // but they are not passed into the binding.
                                    binding = new ActivityLinkCodeScannerBinding(
                                            (FrameLayout) root0,
                                            btnClose,
                                            btnManual,
                                            overlay,
                                            preview);
                                    setContentView(root0);

                                    ConstraintLayout overlayLayout = (ConstraintLayout) binding.overlay;
                                    ViewCompat.setOnApplyWindowInsetsListener(
                                            overlayLayout, new InsetsListeners(14));

                                    ((MaterialButton) binding.closeButton).setOnClickListener(
                                            new ScannerClickListener(LinkCodeScannerActivity.this, 0));
                                    ((MaterialButton) binding.manualButton).setOnClickListener(
                                            new ScannerClickListener(LinkCodeScannerActivity.this, 1));

                                    // Without camera permission the camera is never opened: the
                                    // screen closes at once with the manual-entry extra, which
                                    // lets the caller tell this exit from a plain cancel.
                                    if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA")
                                            != PackageManager.PERMISSION_GRANTED) {
                                        finishWithManualEntry();
                                        return;
                                    }
                                    // The provider arrives asynchronously; the listener runs on
                                    // the main executor once the future completes, so its work
                                    // happens on the UI thread.
                                    ListenableFuture providerFuture = ProcessCameraProvider.getInstance(this);
                                    providerFuture.addListener(
                                            new AnimationEndAction(
                                                    providerFuture,
                                                    3,
                                                    LinkCodeScannerActivity.this),
                                            ContextCompat.getMainExecutor(this));
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup above returned null; getResourceName turns i into a readable
        // resource name for the message.
        throw new NullPointerException(
                "Missing required view with ID: ".concat(root0.getResources().getResourceName(i)));
    }

    @Override
    public final void onDestroy() {
        // Stops the executor from accepting new tasks before teardown; tasks already submitted may
        // still finish.
        executor.shutdown();
        super.onDestroy();
    }

    public final void finishWithManualEntry() {
        // RESULT_CANCELED together with MANUAL_ENTRY=true marks this exit, and finish delivers
        // that result to the caller.
        setResult(RESULT_CODE_NONE, new Intent().putExtra(RESULT_MANUAL_ENTRY, true));
        finish();
    }

    public final String decodeLink(LuminanceSource src) {
        MultiFormatReader reader = this.reader;
        try {
            // HybridBinarizer thresholds the luminance data into black and white,
            // MultiFormatReader tries its supported formats using the hints, and getText returns
            // the decoded payload.
            return reader.decode(new BinaryBitmap(new HybridBinarizer(src)), (Map) hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
