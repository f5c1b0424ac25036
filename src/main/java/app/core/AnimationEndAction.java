package app.core;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;

import android.animation.ObjectAnimator;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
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
import androidx.lifecycle.LiveData;
import androidx.work.multiprocess.RemoteWorkManagerClient;

import com.adguard.trusttunnel.AppNotifier;
import com.adguard.trusttunnel.VpnService;
import com.dalrinia.vpn.service.TrustTunnelVpnService;
import com.dalrinia.vpn.subscription.SubscriptionManager;
import com.dalrinia.vpn.ui.LinkCodeScannerActivity;
import com.dalrinia.vpn.ui.SplashActivity;
import com.dalrinia.vpn.viewmodel.MainViewModel;
import com.dalrinia.vpn.widget.VpnWidgetProvider;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;
import com.google.firebase.messaging.ImageDownload;

import io.github.g00fy2.quickie.QROverlayView;
import io.github.g00fy2.quickie.QRScannerActivity;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one of several deferred actions, chosen by taskId, on a target and an argument.
 */
public final class AnimationEndAction implements Runnable {

    /**
     * Selects the branch in run(); 0 to 21 each have a case and any other value takes the default
     * branch.
     */
    public final int taskId;
    public final Object target;
    public final Object argument;

    /**
     * Parameter order is target, taskId, argument, unlike the field order.
     */
    public AnimationEndAction(Object target, int taskId, Object argument) {
        this.taskId = taskId;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Reports the id with false to every listener while holding self.lock. Registry changes made
     * under the same lock cannot interleave with this loop, and a slow listener keeps the lock
     * held.
     */
    private final void dispatchToListeners() {
        ListenerRegistry self = (ListenerRegistry) target;
        final WorkGenerationalId id = (WorkGenerationalId) argument;
        synchronized (self.lock) {
            for (final ExecutionCallback listener : (ArrayList<ExecutionCallback>) self.listeners) {
                listener.onExecuted(id, false);
            }
        }
    }

    @Override
    public final void run() {
        // Each case casts target and argument to the types it expects, so a task id paired with
        // the wrong objects fails with ClassCastException.
        switch (taskId) {
            case 0: {
                ImageDownload.c((ImageDownload) target, (CompletionSource) argument);
                break;
            }
            case 1: {
                JobService service = (JobInfoSchedulerService) target;
                JobParameters params = (JobParameters) argument;
                // Passing false means the finished job is not rescheduled.
                service.jobFinished(params, false);
                break;
            }
            case 2: {
                LinkCodeScannerActivity activity = (LinkCodeScannerActivity) target;
                String text = (String) argument;
                ActivityLinkCodeScannerBinding binding = activity.binding;
                // The binding must be set before this task runs; otherwise this ends in an
                // exception and no result is set.
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                FrameLayout rootView = (FrameLayout) binding.root;
                // Haptic constant 0 is HapticFeedbackConstants.LONG_PRESS.
                rootView.performHapticFeedback(0);
                // -1 is Activity.RESULT_OK; the scanned text goes back under the "SCAN_RESULT"
                // extra.
                activity.setResult(-1, new Intent().putExtra("SCAN_RESULT", text));
                activity.finish();
                break;
            }
            case 3: {
                final LinkCodeScannerActivity activity = (LinkCodeScannerActivity) argument;
                PreviewView previewView = null;
                // Any exception in the setup below, including a failed provider future or a
                // missing binding, sends the user to manual entry instead of the camera.
                try {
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
                    analysis.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
                    AspectRatioStrategy strategy = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;
                    // Analysis frames fall back to 1280x720 when the selector needs a fallback
                    // size.
                    ResolutionStrategy fallback = new ResolutionStrategy(new Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER);
                    ResolutionSelector resolution = new ResolutionSelector.Builder().setAspectRatioStrategy(strategy).setResolutionStrategy(fallback).build();
                    analysis.setResolutionSelector(resolution);
                    ImageAnalysis imageAnalysis = analysis.build();
                    imageAnalysis.setAnalyzer(activity.executor, new SwitchDelegate(activity, 18));
                    // Existing use cases are unbound first so only the preview and analysis from
                    // this task hold the camera.
                    provider.unbindAll();
                    CameraSelector selector = CameraSelector.DEFAULT_BACK_CAMERA;
                    Intrinsics.checkNotNullExpressionValue(selector, "DEFAULT_BACK_CAMERA");
                    provider.bindToLifecycle(activity, selector, preview, imageAnalysis);
                    // Both the try and the catch break, so this case never falls into case 4.
                    break;
                } catch (Exception exc) {
                    Log.e("com.example.vpn.site", "Link code scanner: camera failed to start", exc);
                    activity.finishWithManualEntry();
                    break;
                }
            }
            case 4: {
                InboundCounter counter = (InboundCounter) target;
                GuardedObserver observer = (GuardedObserver) argument;
                ((MutableBooleanState) counter.state).dispatch(observer);
                break;
            }
            case 5: {
                GuardedObserver guarded = (GuardedObserver) target;
                ValueHolder holder = (ValueHolder) argument;
                // A value reaching an inactive guard is dropped; the observer sees only values
                // delivered while active is set.
                if (guarded.active.get()) {
                    holder.getClass();
                    guarded.observer.onChanged(holder.value);
                }
                break;
            }
            case 6: {
                final Application context = (Application) target;
                final MainViewModel vm = (MainViewModel) argument;
                // The check runs twice. The outer check skips the lock once setup has begun, and
                // the inner check under the lock keeps two threads that both passed the outer
                // check from starting setup twice.
                if (!AutoSetupState.started) {
                    AutoSetupState autoSetupState = AutoSetupState.INSTANCE;
                    synchronized (autoSetupState) {
                        if (!AutoSetupState.started) {
                            AutoSetupState.started = true;
                            SubscriptionManager.Companion companion = SubscriptionManager.Companion;
                            SubscriptionManager manager = companion.getInstance(context);
                            // The signal is emitted before the setup coroutine is launched.
                            AutoSetupState.signal.tryEmit(Unit.INSTANCE);
                            BuildersKt.launch$default(AutoSetupState.scope, null, null, new SuspendActions(manager, null, 3), 3, null);
                        }
                    }
                }
                // Only when a different model is current is follow-up work posted to the main
                // looper; otherwise nothing more happens.
                if (AutoSetupState.viewModel != vm) {
                    new Handler(Looper.getMainLooper()).post(new ActionRunnable(vm, 21));
                    break;
                }
                break;
            }
            case 7: {
                LifecycleObserver watcher = (LifecycleObserver) target;
                Lifecycle lifecycle = (Lifecycle) argument;
                watcher.getClass();
                lifecycle.removeObserver(watcher);
                break;
            }
            case 8: {
                ((SurfaceListener) target).onSurface((StreamObserver) argument);
                break;
            }
            case 9: {
                PreviewHolder holder = (PreviewHolder) target;
                StreamObserver consumer = (StreamObserver) argument;
                ((PreviewView) holder.view).i0.a(consumer);
                break;
            }
            case 10: {
                dispatchToListeners();
                break;
            }
            case 11: {
                ListenableFuture future = (ListenableFuture) target;
                QRScannerActivity activity = (QRScannerActivity) argument;
                int d0 = QRScannerActivity.d0;
                ProcessCameraProvider provider;
                try {
                    // If the provider future fails, the activity is told through f() and nothing
                    // below runs.
                    provider = (ProcessCameraProvider) future.get();
                } catch (Exception e) {
                    activity.f(e);
                    return;
                }
                Preview preview = new Preview.Builder().build();
                CarouselBinding binding = activity.W;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                preview.setSurfaceProvider(((PreviewView) binding.preview).getSurfaceProvider());
                ImageAnalysis.Builder analysis = new ImageAnalysis.Builder();
                analysis.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
                AspectRatioStrategy strategy = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;
                ResolutionStrategy fallback = new ResolutionStrategy(new Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER);
                ResolutionSelector resolution = new ResolutionSelector.Builder().setAspectRatioStrategy(strategy).setResolutionStrategy(fallback).build();
                analysis.setResolutionSelector(resolution);
                ImageAnalysis imageAnalysis = analysis.build();
                ExecutorService executorService = activity.X;
                if (executorService == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("analysisExecutor");
                    throw null;
                }
                imageAnalysis.setAnalyzer(executorService, new QrAnalyzer(activity.Y, new ViewConsumer(imageAnalysis, 2, activity), new BooleanCallback(activity, 3), new BooleanCallback(activity, 4)));
                provider.unbindAll();
                // c0 selects the front camera; otherwise the back camera is used.
                CameraSelector cameraSelector = activity.c0 ? CameraSelector.DEFAULT_FRONT_CAMERA : CameraSelector.DEFAULT_BACK_CAMERA;
                Intrinsics.checkNotNull(cameraSelector);
                // A failure while binding or wiring the overlay hides the overlay and reports
                // through f(), so the user never sees controls for a camera that did not start.
                try {
                    Camera camera = provider.bindToLifecycle(activity, cameraSelector, preview, imageAnalysis);
                    CameraInfo cameraInfo = camera.getCameraInfo();
                    final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(activity, new PinchZoomListener(camera));
                    CarouselBinding touchBinding = activity.W;
                    if (touchBinding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    ((QROverlayView) touchBinding.overlay).setOnTouchListener(new TouchForwarder(scaleGestureDetector, 1));
                    CarouselBinding visibleBinding = activity.W;
                    if (visibleBinding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    ((QROverlayView) visibleBinding.overlay).setVisibility(0);
                    CarouselBinding hintBinding = activity.W;
                    if (hintBinding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    ((QROverlayView) hintBinding.overlay).b(activity.b0, new ActivityAction(activity, 14));
                    // Torch control is offered only when a0 is set and the bound camera reports a
                    // flash unit; otherwise the overlay gets a disabled torch.
                    if (activity.a0 && cameraInfo.hasFlashUnit()) {
                        CarouselBinding torchBinding = activity.W;
                        if (torchBinding == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        ((QROverlayView) torchBinding.overlay).d(true, new CameraAction(camera, 7));
                        // Observing the torch state with the activity as owner ties the observer
                        // to the activity's lifecycle.
                        LiveData torchState = cameraInfo.getTorchState();
                        torchState.observe(activity, new ObserverAdapter(new BooleanCallback(activity, 0), 1));
                    } else {
                        CarouselBinding noTorchBinding = activity.W;
                        if (noTorchBinding == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        ((QROverlayView) noTorchBinding.overlay).d(false, new IndexedCallback(9));
                    }
                    CarouselBinding closeBinding = activity.W;
                    if (closeBinding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    ((QROverlayView) closeBinding.overlay).c(new BooleanCallback(activity, 1));
                } catch (Exception e2) {
                    CarouselBinding errorBinding = activity.W;
                    if (errorBinding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    ((QROverlayView) errorBinding.overlay).setVisibility(4);
                    activity.f(e2);
                }
                break;
            }
            case 12: {
                ((ViewGroup) target).removeView((FrameLayout) argument);
                break;
            }
            case 13: {
                RemoteWorkManagerClient client = (RemoteWorkManagerClient) target;
                Future future = (PendingFuture) argument;
                String str = RemoteWorkManagerClient.i;
                client.getClass();
                try {
                    // Blocks until the future completes. Only ExecutionException and
                    // InterruptedException lead to b(); a CancellationException or other runtime
                    // exception leaves run().
                    future.get();
                    break;
                } catch (ExecutionException | InterruptedException e) {
                    client.b();
                    break;
                }
            }
            case 14: {
                ((ForegroundServiceHelper) target).applyTypeface((Typeface) argument);
                break;
            }
            case 15: {
                SplashActivity activity = (SplashActivity) target;
                View v = (View) argument;
                int state = SplashActivity.IDLE_STATE;
                // The alpha pulses between 0.3 and 1.0, taking 1500 ms each way.
                ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 0.3f, 1.0f);
                animator.setDuration(1500L);
                // -1 is ValueAnimator.INFINITE and 2 is REVERSE. The animation never ends by
                // itself, so it runs until the stored logoAnimator is cancelled.
                animator.setRepeatCount(-1);
                animator.setRepeatMode(2);
                animator.start();
                activity.logoAnimator = animator;
                break;
            }
            case 16: {
                final ResultPayload payload = (ResultPayload) target;
                ((ResultConsumer) ((AtomicReference) argument).get()).accept(new ResultWrapper(payload));
                break;
            }
            case 17: {
                ObserverSlot slot = (ObserverSlot) target;
                StreamObserver observer = (StreamObserver) argument;
                StreamObserver active = slot.activeObserver;
                // The active observer and source are cleared only when the same instance is
                // passed. A pending job is cancelled either way.
                if (active != null && active == observer) {
                    slot.activeObserver = null;
                    slot.activeSource = null;
                }
                CancellableJob job = slot.pendingJob;
                if (job != null) {
                    job.cancel();
                    slot.pendingJob = null;
                    break;
                }
                break;
            }
            case 18: {
                final AdapterHost host = (AdapterHost) target;
                final ItemKeyHolder holder = (ItemKeyHolder) argument;
                ((ItemAdapter) host.adapter).updateItem(holder, 3);
                break;
            }
            case 19: {
                Runnable command = (Runnable) target;
                SerialExecutor executor = (SerialExecutor) argument;
                Intrinsics.checkNotNullParameter(command, "$command");
                Intrinsics.checkNotNullParameter(executor, "this$0");
                try {
                    command.run();
                    break;
                } finally {
                    executor.scheduleNext();
                }
            }
            case 20: {
                TunnelController controller = (TunnelController) target;
                TrustTunnelVpnService service = (TrustTunnelVpnService) argument;
                // Nothing happens unless the tunnel is active. A failed notification is logged and
                // does not stop the widget refresh.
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
            case 21: {
                UserMetadata.b((UserMetadata) target, (List) argument);
                break;
            }
            // Reached for every taskId outside 0 to 21.
            default: {
                VpnService.Companion.a((File) target, (AppNotifier) argument);
                break;
            }
        }
    }
}
