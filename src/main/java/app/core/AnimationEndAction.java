/*
 * Bundles a target object, an integer selector and an argument into a Runnable, and performs one
 * fixed step when run. run() switches on taskId and casts target and argument to the types that
 * branch expects. The steps are: finishing a scheduler job, returning a scan result, starting the
 * scanner camera, starting the one-time auto-setup, detaching a lifecycle observer or a view,
 * pulsing the splash logo, and refreshing the VPN notification and widget. The caller must pair
 * each taskId with matching objects, because a mismatch shows up only as a ClassCastException when
 * run() executes.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

import com.adguard.trusttunnel.AppNotifier;
import com.adguard.trusttunnel.VpnService;
import com.dalrinia.vpn.service.TrustTunnelVpnService;
import com.dalrinia.vpn.subscription.SubscriptionManager;
import com.dalrinia.vpn.ui.LinkCodeScannerActivity;
import com.dalrinia.vpn.ui.SplashActivity;
import com.dalrinia.vpn.viewmodel.MainViewModel;
import com.dalrinia.vpn.widget.VpnWidgetProvider;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

/**
 * Runs one of several deferred actions, chosen by taskId, on a target and an argument.
 */
public final class AnimationEndAction implements Runnable {

    /**
     * Selects the branch in run(); a value without a case takes the default branch.
     */
    public final int taskId;
    /**
     * Receiver for most branches; in task 3 the roles swap, so target holds the camera provider
     * future and argument holds the activity.
     */
    public final Object target;
    public final Object argument;

    /**
     * Takes target before taskId, unlike the field order; nothing here checks that the objects fit
     * the chosen task.
     */
    public AnimationEndAction(Object target, int taskId, Object argument) {
        this.taskId = taskId;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 1: {
                JobService service = (JobInfoSchedulerService) target;
                JobParameters params = (JobParameters) argument;
                // Passing false tells the scheduler not to reschedule the job for these
                // parameters.
                service.jobFinished(params, false);
                break;
            }
            case 2: {
                LinkCodeScannerActivity activity = (LinkCodeScannerActivity) target;
                String text = (String) argument;
                ActivityLinkCodeScannerBinding binding = activity.binding;
                // A missing binding aborts with an uninitialized-property exception naming
                // "binding", so no feedback, result or finish happens.
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                FrameLayout rootView = (FrameLayout) binding.root;
                // The haptic pulse fires before the result is set and the activity closes.
                rootView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // The scanned text goes back under the "SCAN_RESULT"
                // extra.
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
                activity.finish();
                break;
            }
            case 3: {
                final LinkCodeScannerActivity activity = (LinkCodeScannerActivity) argument;
                PreviewView previewView = null;
                try {
                    // get() blocks until the provider future completes; a failed or interrupted
                    // future throws into the catch below.
                    ProcessCameraProvider provider = (ProcessCameraProvider) ((ListenableFuture) target).get();
                    Preview preview = new Preview.Builder().build();
                    ActivityLinkCodeScannerBinding binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    previewView = (PreviewView) binding.preview;
                    preview.setSurfaceProvider(previewView.getSurfaceProvider());
                    ImageAnalysis.Builder analysis = new ImageAnalysis.Builder();
                    // When the analyzer is slower than the camera, older frames are dropped and
                    // only the newest waits.
                    analysis.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
                    AspectRatioStrategy strategy = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;
                    // Aims for 1280x720 and, if that size is absent, takes the closest larger
                    // size, then the closest smaller one.
                    ResolutionStrategy fallback = new ResolutionStrategy(new Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER);
                    ResolutionSelector resolution = new ResolutionSelector.Builder().setAspectRatioStrategy(strategy).setResolutionStrategy(fallback).build();
                    analysis.setResolutionSelector(resolution);
                    ImageAnalysis imageAnalysis = analysis.build();
                    imageAnalysis.setAnalyzer(activity.executor, new SwitchDelegate(activity, 18));
                    // Releases any use cases already bound so that binding again does not conflict
                    // with an earlier session.
                    provider.unbindAll();
                    CameraSelector selector = CameraSelector.DEFAULT_BACK_CAMERA;
                    Intrinsics.checkNotNullExpressionValue(selector, "DEFAULT_BACK_CAMERA");
                    // Ties preview and analysis to the activity's lifecycle, so the camera stops
                    // and starts with it.
                    provider.bindToLifecycle(activity, selector, preview, imageAnalysis);
                    break;
                } catch (Exception exc) {
                    Log.e("com.example.vpn.site", "Link code scanner: camera failed to start", exc);
                    activity.finishWithManualEntry();
                    break;
                }
            }
            case 6: {
                final Application context = (Application) target;
                final MainViewModel vm = (MainViewModel) argument;
                // Double-checked flag: the unlocked read skips the lock once setup has begun, and
                // the second read inside the lock lets only one caller set started and launch the
                // work.
                if (!AutoSetupState.started) {
                    AutoSetupState autoSetupState = AutoSetupState.INSTANCE;
                    synchronized (autoSetupState) {
                        if (!AutoSetupState.started) {
                            AutoSetupState.started = true;
                            SubscriptionManager.Companion companion = SubscriptionManager.Companion;
                            SubscriptionManager manager = companion.getInstance(context);
                            // The signal is emitted before the coroutine is launched, so
                            // collectors hear of setup as soon as it begins.
                            AutoSetupState.signal.tryEmit(Unit.INSTANCE);
                            BuildersKt.launch(AutoSetupState.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SuspendActions(manager, null, 3));
                        }
                    }
                }
                // Runs whether or not setup started here, so a view model other than the stored
                // one still gets a main-thread post.
                if (AutoSetupState.viewModel != vm) {
                    new Handler(Looper.getMainLooper()).post(new ActionRunnable(vm, 21));
                    break;
                }
                break;
            }
            case 7: {
                LifecycleObserver watcher = (LifecycleObserver) target;
                Lifecycle lifecycle = (Lifecycle) argument;
                // Fails with a NullPointerException on a null watcher before removeObserver is
                // reached.
                watcher.getClass();
                lifecycle.removeObserver(watcher);
                break;
            }
            case 12: {
                ((ViewGroup) target).removeView((FrameLayout) argument);
                break;
            }
            case 15: {
                SplashActivity activity = (SplashActivity) target;
                View v = (View) argument;
                int state = SplashActivity.IDLE_STATE;
                // Fades the view between 30% and full opacity; in REVERSE mode each 1500 ms pass
                // runs back the other way, giving a 3 s pulse.
                ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 0.3f, 1.0f);
                animator.setDuration(1500L);
                // The animation never ends by itself, so it runs until the stored logoAnimator is cancelled.
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.start();
                activity.logoAnimator = animator;
                break;
            }
            case 20: {
                TunnelController controller = (TunnelController) target;
                TrustTunnelVpnService service = (TrustTunnelVpnService) argument;
                // With no active tunnel, neither the notification nor the widget is touched.
                if (controller.isTunnelActive()) {
                    try {
                        TrustTunnelVpnService.showForegroundNotification(service);
                    } catch (Exception e) {
                        LogHelper.logFailure(e, "connected notification failed: ", "TrustTunnelVpnService");
                    }
                    VpnWidgetProvider.Companion companion = VpnWidgetProvider.Companion;
                    Context applicationContext = service.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    companion.runFetch$vpn(applicationContext, true);
                    break;
                }
                break;
            }
            // Reached for every taskId without a case.
            default: {
                // Both casts throw ClassCastException unless target is a File and argument an
                // AppNotifier.
                VpnService.Companion.a((File) target, (AppNotifier) argument);
                break;
            }
        }
    }
}
