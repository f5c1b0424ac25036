package app.core;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.Choreographer;
import android.view.View;
import android.widget.LinearLayout;

import androidx.credentials.playservices.controllers.CreatePublicKeyCredential.CredentialProviderCreatePublicKeyCredentialController;
import androidx.core.util.Preconditions;
import androidx.recyclerview.widget.RecyclerView;

import kotlinx.coroutines.CoroutineScopeKt;

import com.dalrinia.vpn.handler.BypassSites;
import com.dalrinia.vpn.ui.AIChatFragment;
import com.dalrinia.vpn.ui.Asmo360IdSheet;
import com.dalrinia.vpn.ui.BypassZonesActivity;
import com.dalrinia.vpn.ui.connect.ConnectButtonView;
import com.dalrinia.vpn.viewmodel.MainViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.journeyapps.barcodescanner.BarcodeView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.Future;

/**
 * A single Runnable that switches on mode. target's runtime type must match the cast used by that
 * mode, or run() throws ClassCastException.
 */
public final class ActionRunnable implements Runnable {

    public final int mode;
    public final Object target;

    public ActionRunnable(Object lambdaTarget, int mode) {
        this.mode = mode;
        this.target = lambdaTarget;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                AIChatFragment aiChatFragment = (AIChatFragment) this.target;
                ArrayList messages = aiChatFragment.messages;
                // The emptiness check keeps the last index from becoming -1. The binding must be
                // non-null here or checkNotNull throws.
                if (!messages.isEmpty()) {
                    InputHolder inputHolder = aiChatFragment.binding;
                    Intrinsics.checkNotNull(inputHolder);
                    ((RecyclerView) inputHolder.recyclerView).smoothScrollToPosition(messages.size() - 1);
                }
                return;
            }
            case 1: {
                Activity activity = (Activity) this.target;
                // A finishing activity is left alone.
                if (!activity.isFinishing()) {
                    Handler handler = ActivityRecreator.mainHandler;
                    Method method = ActivityRecreator.requestRelaunchActivityMethod;
                    if (Build.VERSION.SDK_INT >= 28) {
                        activity.recreate();
                        return;
                    }
                    // On API 26/27 without the relaunch method, the reflective path is skipped in
                    // favour of a plain recreate.
                    if ((Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) && method == null) {
                        activity.recreate();
                        return;
                    }
                    // Any failure or missing field in the reflective path falls through to the
                    // plain recreate at the end.
                    if (ActivityRecreator.performStopActivity2ParamsMethod != null || ActivityRecreator.performStopActivity3ParamsMethod != null) {
                        try {
                            Object token = ActivityRecreator.tokenField.get(activity);
                            if (token != null) {
                                Object activityThread = ActivityRecreator.mainThreadField.get(activity);
                                if (activityThread != null) {
                                    Application application = activity.getApplication();
                                    RecreationCallbacks callbacks = new RecreationCallbacks(activity);
                                    // Callbacks are registered before the relaunch is triggered.
                                    // The follow-up action is posted in finally, so it runs even
                                    // if invoke throws.
                                    application.registerActivityLifecycleCallbacks(callbacks);
                                    handler.post(new DelayedRunnable(callbacks, 1, token));
                                    try {
                                        if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
                                            // method is non-null here, because the null case on
                                            // 26/27 already returned. The nine arguments must
                                            // match the reflected signature in order.
                                            method.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        handler.post(new PostedAction(application, 1, callbacks));
                                    }
                                    return;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    activity.recreate();
                    return;
                }
                return;
            }
            case 2: {
                AnimationFrameHandler frameHandler = (AnimationFrameHandler) ((AnimationFrameHandler) this.target).scheduler.handler;
                // frameTime drives step lengths, and currentTime is only compared with delayed
                // start times.
                long frameTime = SystemClock.uptimeMillis();
                ArrayList callbacks = frameHandler.callbacks;
                long currentTime = SystemClock.uptimeMillis();
                // size() is re-read each pass. Finished animations are nulled rather than removed,
                // so indices stay valid during the loop.
                for (int i = 0; i < callbacks.size(); i++) {
                    SpringMotion animation = (SpringMotion) callbacks.get(i);
                    if (animation != null) {
                        StartTimeMap delayedStartTimes = frameHandler.delayedStartTimes;
                        Long startTime = (Long) delayedStartTimes.get(animation);
                        if (startTime != null) {
                            // A delayed animation is skipped until its start time is in the past.
                            // After that its entry is dropped and it steps normally.
                            if (startTime.longValue() >= currentTime) {
                                continue;
                            }
                            delayedStartTimes.remove(animation);
                        }
                        long lastFrameTime = animation.lastFrameTime;
                        // A lastFrameTime of 0 marks the first frame. Only the time is recorded
                        // and the current value pushed, with no spring step.
                        if (lastFrameTime == 0) {
                            animation.lastFrameTime = frameTime;
                            animation.setPropertyValue(animation.value);
                        } else {
                            animation.lastFrameTime = frameTime;
                            float durationScale = SpringMotion.animationHandler().durationScale;
                            // A zero duration scale gives Integer.MAX_VALUE ms, so the spring
                            // settles in one step. Otherwise 16 ms elapsed at scale 0.5 steps 32
                            // ms.
                            long deltaTime = durationScale == 0.0f ? 2147483647L : (long) ((frameTime - lastFrameTime) / durationScale);
                            boolean finished = true;
                            // Float.MAX_VALUE means no pending target. An end request applies any
                            // pending target, then jumps straight to it with zero velocity.
                            if (animation.endRequested) {
                                float pendingPosition = animation.pendingPosition;
                                if (pendingPosition != Float.MAX_VALUE) {
                                    animation.spring.finalPosition = pendingPosition;
                                    animation.pendingPosition = Float.MAX_VALUE;
                                }
                                animation.value = (float) animation.spring.finalPosition;
                                animation.velocity = 0.0f;
                                animation.endRequested = false;
                            } else {
                                if (animation.pendingPosition != Float.MAX_VALUE) {
                                    // A target changed mid-flight splits the step: the first half
                                    // runs toward the old target, the rest toward the new one.
                                    // Integer halving drops odd milliseconds, e.g. 33 gives 16 +
                                    // 16.
                                    MotionState halfway = animation.spring.updateValues(animation.value, animation.velocity, deltaTime / 2);
                                    SpringSpec spring = animation.spring;
                                    spring.finalPosition = animation.pendingPosition;
                                    animation.pendingPosition = Float.MAX_VALUE;
                                    MotionState state = spring.updateValues(halfway.value, halfway.velocity, deltaTime / 2);
                                    animation.value = state.value;
                                    animation.velocity = state.velocity;
                                } else {
                                    MotionState state = animation.spring.updateValues(animation.value, animation.velocity, deltaTime);
                                    animation.value = state.value;
                                    animation.velocity = state.velocity;
                                }
                                float max = Math.max(animation.value, animation.minValue);
                                animation.value = max;
                                float min = Math.min(max, animation.maxValue);
                                animation.value = min;
                                float velocity = animation.velocity;
                                SpringSpec spring = animation.spring;
                                spring.getClass();
                                // Done only when both speed and distance to the final position are
                                // under their thresholds. The value is then snapped exactly onto
                                // the final position.
                                if (!(Math.abs(velocity) < spring.velocityThreshold && Math.abs(min - ((float) spring.finalPosition)) < spring.valueThreshold)) {
                                    finished = false;
                                } else {
                                    animation.value = (float) animation.spring.finalPosition;
                                    animation.velocity = 0.0f;
                                }
                            }
                            // Clamped again because the end-request and snap paths can set a value
                            // outside [minValue, maxValue].
                            float clamped = Math.min(animation.value, animation.maxValue);
                            animation.value = clamped;
                            animation.value = Math.max(clamped, animation.minValue);
                            animation.setPropertyValue(animation.value);
                            if (finished) {
                                ArrayList endListeners = animation.endListeners;
                                animation.running = false;
                                AnimationFrameHandler animationHandler = SpringMotion.animationHandler();
                                animationHandler.delayedStartTimes.remove(animation);
                                ArrayList handlerCallbacks = animationHandler.callbacks;
                                // The slot is nulled and listDirty set instead of removing it, so
                                // the outer loop's indices are not shifted.
                                int indexOf = handlerCallbacks.indexOf(animation);
                                if (indexOf >= 0) {
                                    handlerCallbacks.set(indexOf, null);
                                    animationHandler.listDirty = true;
                                }
                                // Cleared so the next start is treated as a first frame.
                                animation.lastFrameTime = 0L;
                                animation.startValueSet = false;
                                for (int j = 0; j < endListeners.size(); j++) {
                                    if (endListeners.get(j) != null) {
                                        SeekEndListener listener = (SeekEndListener) endListeners.get(j);
                                        float value = animation.value;
                                        SeekController controller = listener.controller;
                                        // Below 1.0 the group is driven to its total duration and
                                        // the end action run. cloneParent is detached first and
                                        // notified only after the play-time jumps. Otherwise only
                                        // ON_END is sent.
                                        if (value < 1.0f) {
                                            long totalDuration = controller.transitionGroup.totalDuration;
                                            TransitionGroup group = controller.transitionGroup;
                                            TransitionNode first = group.childAt(0);
                                            TransitionNode cloneParent = first.cloneParent;
                                            first.cloneParent = null;
                                            group.setPlayTime(-1L, controller.currentPlayTime);
                                            group.setPlayTime(totalDuration, -1L);
                                            controller.currentPlayTime = totalDuration;
                                            CompletionTask endAction = controller.endAction;
                                            if (endAction != null) {
                                                endAction.run();
                                            }
                                            group.runningAnimators.clear();
                                            if (cloneParent != null) {
                                                cloneParent.notifyListeners(cloneParent, TransitionEvent.ON_END, true);
                                            }
                                        } else {
                                            controller.transitionGroup.notifyListeners(controller.transitionGroup, TransitionEvent.ON_END, false);
                                        }
                                    }
                                }
                                // Null listeners are compacted back to front after notification,
                                // so removals do not shift entries still to be checked.
                                for (int size = endListeners.size() - 1; size >= 0; size--) {
                                    if (endListeners.get(size) == null) {
                                        endListeners.remove(size);
                                    }
                                }
                            }
                        }
                    }
                }
                // Compaction runs only when a slot was nulled, walking backwards for the same
                // index reason.
                if (frameHandler.listDirty) {
                    for (int size = callbacks.size() - 1; size >= 0; size--) {
                        if (callbacks.get(size) == null) {
                            callbacks.remove(size);
                        }
                    }
                    // On API 33+ the scale listener is unregistered once no animations remain.
                    if (callbacks.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                        frameHandler.scaleListener.unregister();
                    }
                    frameHandler.listDirty = false;
                }
                // The next frame callback is posted only while animations remain, so an empty list
                // stops the frame loop.
                if (callbacks.size() > 0) {
                    InboundCounter frameProvider = frameHandler.frameProvider;
                    ActionRunnable frameRunnable = frameHandler.frameRunnable;
                    ((Choreographer) frameProvider.choreographer).postFrameCallback(new FrameCallbackAdapter(frameRunnable));
                    return;
                }
                return;
            }
            case 3: {
                Dialog dialog = ((Asmo360IdSheet) this.target).getDialog();
                // Acts only when the dialog exists, is a BottomSheetDialog and has a behavior.
                BottomSheetDialog bottomSheetDialog = dialog instanceof BottomSheetDialog ? (BottomSheetDialog) dialog : null;
                if (bottomSheetDialog != null) {
                    BottomSheetBehavior behavior = bottomSheetDialog.getBehavior();
                    if (behavior != null) {
                        behavior.setSkipCollapsed(true);
                        behavior.setState(3);
                        return;
                    }
                    return;
                }
                return;
            }
            case 4: {
                PendingTask task = ((RetryTrigger) this.target).task;
                // The flag is cleared before execute, so execute sees the task as no longer
                // scheduled.
                task.scheduled = false;
                task.execute();
                return;
            }
            case 5: {
                BypassZonesActivity bypassZonesActivity = (BypassZonesActivity) this.target;
                BypassZonesBinding binding = bypassZonesActivity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                LinearLayout linearLayout = binding.zonesContainer;
                IntRange childRange = kotlin.ranges.RangesKt.until(0, linearLayout.getChildCount());
                ArrayList children = new ArrayList(CollectionsKt.collectionSizeOrDefault(childRange, 10));
                IntIterator it = childRange.iterator();
                while (it.hasNext()) {
                    children.add(linearLayout.getChildAt(it.nextInt()));
                }
                int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(children, 10));
                // Capacity never drops below 16.
                LinkedHashMap viewsByDomain = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                Iterator iterator = children.iterator();
                while (iterator.hasNext()) {
                    View next = (View) iterator.next();
                    Object tag = next.getTag();
                    // Rows are keyed by their String tag. Non-String tags share the null key, and
                    // duplicate tags keep only the last view.
                    viewsByDomain.put(tag instanceof String ? (String) tag : null, next);
                }
                BypassSites bypassSites = BypassSites.INSTANCE;
                Iterable domainOrder = bypassSites.domainOrder(bypassZonesActivity.primaryOrder, bypassZonesActivity.secondaryOrder);
                ArrayList orderedViews = new ArrayList(CollectionsKt.collectionSizeOrDefault(domainOrder, 10));
                for (Object domain : domainOrder) {
                    orderedViews.add((View) viewsByDomain.get((String) domain));
                }
                // A domain with no matching row forces a full rebuild instead of a reorder.
                if (!orderedViews.isEmpty()) {
                    Iterator orderedIterator = orderedViews.iterator();
                    while (orderedIterator.hasNext()) {
                        if ((View) orderedIterator.next() == null) {
                            bypassZonesActivity.rebuildRows();
                            return;
                        }
                    }
                }
                // A count mismatch, from extra rows or duplicate tags, also forces a rebuild.
                if (orderedViews.size() != linearLayout.getChildCount()) {
                    bypassZonesActivity.rebuildRows();
                    return;
                }
                IntRange currentRange = kotlin.ranges.RangesKt.until(0, linearLayout.getChildCount());
                ArrayList currentViews = new ArrayList(CollectionsKt.collectionSizeOrDefault(currentRange, 10));
                IntIterator it2 = currentRange.iterator();
                while (it2.hasNext()) {
                    currentViews.add(linearLayout.getChildAt(it2.nextInt()));
                }
                // Rows already in order are left untouched, with no transition started.
                if (currentViews.equals(orderedViews)) {
                    return;
                }
                // Only a laid-out container is animated.
                if (linearLayout.isLaidOut()) {
                    TransitionManager.beginDelayedTransition(linearLayout, new ChangeBounds().setDuration(250L));
                }
                // The same view instances are removed and re-added in the new order, not
                // recreated.
                linearLayout.removeAllViews();
                Iterator it3 = orderedViews.iterator();
                while (it3.hasNext()) {
                    linearLayout.addView((View) it3.next());
                }
                return;
            }
            case 6: {
                ResultRelay relay = (ResultRelay) this.target;
                ValueCompleter completer = relay.pendingCompleter;
                // Completes at most once, because the completer is cleared after use. If complete
                // throws, the completer is kept.
                if (completer != null) {
                    completer.complete(null);
                    relay.pendingCompleter = null;
                    return;
                }
                return;
            }
            case 7: {
                CameraController camera = (CameraController) this.target;
                // Both flags are cleared before the state is inspected.
                camera.closeAfterConfig = false;
                camera.configuring = false;
                camera.log("OpenCameraConfigAndClose is done, state: ".concat(CameraStates.describe(camera.state)));
                int stateIndex = CameraStates.ordinal(camera.state);
                // For state ordinals 1 and 4, checkState requires every released session to be
                // gone before closing.
                if (stateIndex == 1 || stateIndex == 4) {
                    Preconditions.checkState(camera.releasedSessions.isEmpty(), null);
                    camera.finishClose();
                    return;
                }
                // For ordinal 6, a non-zero error code schedules a reopen, and a zero code opens
                // immediately. Other states are only logged.
                if (stateIndex == 6) {
                    int errorCode = camera.errorCode;
                    if (errorCode != 0) {
                        camera.log("OpenCameraConfigAndClose in error: ".concat(CameraController.errorName(errorCode)));
                        camera.stateCallback.scheduleReopen();
                        return;
                    } else {
                        camera.tryOpenCameraDevice(false);
                        return;
                    }
                }
                camera.log("OpenCameraConfigAndClose finished while in state: ".concat(CameraStates.describe(camera.state)));
                return;
            }
            case 8:
                ((CameraDevice) this.target).close();
                return;
            case 9: {
                ReopenTask reopenTask = (ReopenTask) this.target;
                // A cancelled task does nothing. Otherwise checkState requires camera state 7 or 6
                // before opening.
                if (!reopenTask.cancelled) {
                    Preconditions.checkState(((CameraStateCallback) reopenTask.owner).camera.state == 7 || ((CameraStateCallback) reopenTask.owner).camera.state == 6, null);
                    if (((CameraStateCallback) reopenTask.owner).canForceOpen()) {
                        ((CameraStateCallback) reopenTask.owner).camera.tryForceOpenCameraDevice(true);
                        return;
                    } else {
                        ((CameraStateCallback) reopenTask.owner).camera.tryOpenCameraDevice(true);
                        return;
                    }
                }
                return;
            }
            case 10:
                CoroutineScopeKt.cancel(((ScopedCloser) this.target).scope, null);
                return;
            case 11:
                BarcodeViewActions.refresh((BarcodeView) ((ViewTask) this.target).view);
                return;
            case 12: {
                CameraOpenCallback openCallback = (CameraOpenCallback) this.target;
                // Opens only in state 4. Any other state ignores the callback.
                if (openCallback.camera.state == 4) {
                    openCallback.camera.tryOpenCameraDevice(false);
                    return;
                }
                return;
            }
            case 13: {
                CameraRetry retry = (CameraRetry) this.target;
                // Reopens only in state 9.
                if (((CameraController) retry.camera).state == 9) {
                    ((CameraController) retry.camera).reopen();
                    return;
                }
                return;
            }
            case 14:
                ((QueueItem) ((QueuedTask) this.target).item).getClass();
                return;
            case 15: {
                BatchDispatcher dispatcher = (BatchDispatcher) this.target;
                // Runs under the dispatcher lock. pending is cleared in finally, so a batch whose
                // dispatch throws is dropped, not redelivered.
                synchronized (dispatcher.lock) {
                    if (!dispatcher.pending.isEmpty()) {
                        try {
                            dispatcher.dispatch(dispatcher.pending);
                        } finally {
                            dispatcher.pending.clear();
                        }
                    }
                }
                return;
            }
            case 16: {
                LinkedHashSet linkedHashSet = (LinkedHashSet) this.target;
                Iterator it4 = linkedHashSet.iterator();
                while (it4.hasNext()) {
                    ObserverEntry entry = (ObserverEntry) it4.next();
                    entry.getClass();
                    entry.deliver(entry);
                }
                return;
            }
            case 17:
                ((CarouselLayoutManager) this.target).v0();
                return;
            case 18:
                ((AnimationOwner) this.target).refresh(true);
                return;
            case 19: {
                PendingRunnableHolder holder = (PendingRunnableHolder) this.target;
                Runnable runnable = holder.pendingRunnable;
                if (runnable != null) {
                    // Cleared only after run() returns. If it throws, the runnable stays pending.
                    runnable.run();
                    holder.pendingRunnable = null;
                    return;
                }
                return;
            }
            case 20:
                ScheduledUpdate.execute((ScheduledUpdate) this.target);
                return;
            case 21: {
                MainViewModel mainViewModel = (MainViewModel) this.target;
                try {
                    // The previous view model is detached before the new one is attached, so
                    // passing the same instance again does not double-register the observer.
                    MainViewModel previous = AutoSetupState.viewModel;
                    if (previous != null) {
                        previous.getConnectionState().removeObserver(AutoSetupState.observer);
                        previous.getVpnActive().removeObserver(AutoSetupState.observer);
                        previous.getFailoverActive().removeObserver(AutoSetupState.observer);
                    }
                    AutoSetupState.viewModel = mainViewModel;
                    mainViewModel.getConnectionState().observeForever(AutoSetupState.observer);
                    mainViewModel.getVpnActive().observeForever(AutoSetupState.observer);
                    mainViewModel.getFailoverActive().observeForever(AutoSetupState.observer);
                } catch (Throwable th) {
                    // Any failure while re-observing is wrapped and dropped. refresh() still runs.
                    ResultKt.createFailure(th);
                }
                AutoSetupState.refresh();
                return;
            }
            case 22: {
                ConnectButtonView connectButtonView = (ConnectButtonView) this.target;
                connectButtonView.clearRelayLabel();
                return;
            }
            case 23:
                CredentialProviderCreatePublicKeyCredentialController.a((CredentialProviderCreatePublicKeyCredentialController) this.target);
                return;
            case 24: {
                Ref.ObjectRef valueRef = (Ref.ObjectRef) this.target;
                // Throws if the ref is null. A null value inside it is skipped.
                Intrinsics.checkNotNullParameter(valueRef, "$seekCancelLambda");
                Function0 clickAction = (Function0) valueRef.element;
                if (clickAction != null) {
                    clickAction.invoke();
                    return;
                }
                return;
            }
            case 25:
                ListCallbacks.dispatch((ArrayList) this.target, 4);
                return;
            case 26: {
                androidx.fragment.app.g effects = (androidx.fragment.app.g) this.target;
                androidx.fragment.app.FragmentManager.isLoggingEnabled(2);
                Iterator it5 = effects.c.iterator();
                while (it5.hasNext()) {
                    ((EffectEntry) it5.next()).listener.onEffectComplete(effects);
                }
                return;
            }
            case 27:
                ((CloseableSession) this.target).close();
                return;
            case 28: {
                DeferredUpdate update = (DeferredUpdate) this.target;
                // forced is set before apply so that apply sees it.
                update.forced = true;
                update.apply();
                return;
            }
            default:
                ((Future) this.target).cancel(true);
                return;
        }
    }
}
