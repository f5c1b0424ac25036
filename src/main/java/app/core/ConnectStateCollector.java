/*
 * Routes emissions from several flows into UI updates, with the branch chosen by the kind fixed at
 * construction. Kind 0 turns a setup stage into a status message on an Asmo360IdSheet. Kind 1
 * drives a ConnectButtonView and the shared RingAnimator. Every other kind, 2 included, re-renders
 * a SpeedTestFragment. The target and the emitted value are cast inside each branch, so both must
 * match the kind. The button branch updates the stored state, timers, texts, ring phase and colors
 * before it notifies the state listener, so the listener sees a fully updated view.
 */
package app.core;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.flow.FlowCollector;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.Asmo360IdSheet;
import com.dalrinia.vpn.ui.SpeedTestFragment;
import com.dalrinia.vpn.ui.connect.ConnectButtonView;
import com.dalrinia.vpn.ui.connect.ConnectRingView;

/**
 * One collector serves four flows, picked by kind: 0 is the init stage, 1 is the connect button
 * state, 2 (a layout spec) is gone, and any other kind is speed-test ticks. The target must match the
 * kind, or a ClassCastException is thrown.
 */
public final class ConnectStateCollector implements FlowCollector {
    /**
     * Receiver of every update; it is cast to the type the kind expects on each emit.
     */
    public final Object target;
    /**
     * Selects the branch in emit and never changes after construction.
     */
    public final int kind;

    public ConnectStateCollector(Object time, int kind) {
        this.kind = kind;
        this.target = time;
    }

    /**
     * Runs synchronously and returns Unit in every branch, so this collector never suspends.
     */
    @Override
    public final Object emit(Object t, Continuation ra) {
        Integer valueOf;
        switch (this.kind) {
            case 0: {
                Integer messageRes = null;
                // Ordinals 1 to 4 each map to a message; ordinal 0 or any other ordinal leaves
                // messageRes null, so the status text keeps its previous value.
                switch (((SetupState) t).ordinal()) {
                    case 1:
                        valueOf = R.string.init_checking;
                        messageRes = valueOf;
                        break;
                    case 2:
                        valueOf = R.string.init_connecting_vpn;
                        messageRes = valueOf;
                        break;
                    case 3:
                        valueOf = R.string.init_please_wait;
                        messageRes = valueOf;
                        break;
                    case 4:
                        valueOf = R.string.init_almost_ready;
                        messageRes = valueOf;
                        break;
                }
                Unit unit = Unit.INSTANCE;
                if (messageRes != null) {
                    SheetBinding binding = ((Asmo360IdSheet) this.target).getBinding();
                    // Throws a NullPointerException when the sheet has no binding at the moment of
                    // emission.
                    Intrinsics.checkNotNull(binding);
                    binding.tvAsmoIdStatus.setText(messageRes.intValue());
                }
                return unit;
            }
            case 1: {

                DisplayState z = (DisplayState) t;
                ConnectButtonView button = (ConnectButtonView) this.target;

                TextView subtitle = button.subtitleText;
                button.state = z;
                // Cancels any tick posted for the previous state, so only the newest state can
                // trigger the delayed check.
                button.mainHandler.removeCallbacks(button.tickRunnable);

                // Start/stop stuck detection based on state type
                boolean isBusy = z instanceof ConnectedState;
                if (isBusy) {
                    // For ConnectedState the tick fires 2000 ms later; pendingAnimation records
                    // whether hasRelay held now, and the check below uses it to decide whether a
                    // shown relay label may stay.
                    button.pendingAnimation = ConnectButtonView.hasRelay();
                    button.mainHandler.postDelayed(button.tickRunnable, 2000);
                } else {
                    button.pendingAnimation = false;
                }

                // If stuck mode is active but the state is no longer busy, leave it immediately
                if (button.relayLabelShown && (!isBusy || !button.pendingAnimation)) {
                    button.clearRelayLabel();
                }

                // Update button text only if not in stuck mode
                if (!button.relayLabelShown) {
                    button.statusText.setText(z.label);
                }

                boolean enabled = z.enabled;
                // Any pending removeRunnable is dropped on every state change, busy or not.
                button.resetHandler.removeCallbacks(button.removeRunnable);
                int subtitleRes = z.subtitleRes;
                // A subtitleRes of 0 means no subtitle; INVISIBLE rather than GONE keeps the
                // subtitle's space in the layout.
                if (subtitleRes != 0) {
                    subtitle.setText(subtitleRes);
                    subtitle.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setText("");
                    subtitle.setVisibility(View.INVISIBLE);
                }

                // Feed phase information into progress controller
                if (!(z instanceof NoServerSelectedState)) {
                    // NoServerSelectedState leaves the ring untouched; every other state moves it
                    // through phases stored on the RingAnimator singleton, which all buttons
                    // share.
                    RingAnimator ring = RingAnimator.INSTANCE;
                    boolean completes = z instanceof ConnectedState || z instanceof SpeedLimitState;
                    boolean paused = z instanceof NoConnectionState;
                    boolean fills = z instanceof ConnectingState || z instanceof ServerSubscribedState;

                    int baseValue = ConnectRingView.COLOR_METAL;
                    // Seconds since boot as a double; every ring time and duration below is in
                    // seconds.
                    double now = SystemClock.elapsedRealtime() / 1000.0d;

                    // firstSeenAt is set by the first state that reaches the ring and is not reset
                    // here.
                    Double firstSeen = ring.firstSeenAt;
                    double firstSeenAt;
                    if (firstSeen != null) {
                        firstSeenAt = firstSeen;
                    } else {
                        ring.firstSeenAt = now;
                        firstSeenAt = now;
                    }

                    // A completing state that arrives within 1.5 s of the first state, while the
                    // ring is still EMPTY, skips the animation and shows a full ring at once.
                    if (completes && !paused && ring.phase == RingPhase.EMPTY && now - firstSeenAt < 1.5d) {
                        ring.startProgress = 1.0d;
                        ring.phase = RingPhase.FULL;
                    } else {
                        // The stored phase is advanced to now before its progress is read, so a
                        // new phase starts from the ring's current fill.
                        ring.advance(now);
                        double progress = ring.progressAt(now);
                        if (completes && !paused) {
                            // Phases with ordinal 0, 1 or 4 switch to COMPLETING from the current
                            // progress; ordinals 2 and 3 keep the animation they already have.
                            switch (ring.phase.ordinal()) {
                                case 0:
                                case 4: {
                                    RingPhase completing = RingPhase.COMPLETING;
                                    // The remaining fraction is filled at 2 s per full ring, with
                                    // a 0.3 s minimum: progress 0.4 gives 1.2 s, and progress 0.9
                                    // gives 0.2 s, raised to 0.3 s.
                                    double duration = Math.max((1 - progress) * 2.0d, 0.3d);
                                    ring.startProgress = ring.progressAt(now);
                                    ring.phase = completing;
                                    ring.phaseStart = now;
                                    ring.phaseDuration = duration;
                                    break;
                                }
                                case 1: {
                                    RingPhase completing = RingPhase.COMPLETING;
                                    // Finishes what is left of a 2 s window counted from
                                    // fillStart, with a 0.4 s minimum: 0.5 s after fillStart gives
                                    // 1.5 s, and 1.8 s after gives 0.4 s.
                                    double duration = Math.max(2.0d - (now - ring.fillStart), 0.4d);
                                    ring.startProgress = ring.progressAt(now);
                                    ring.phase = completing;
                                    ring.phaseStart = now;
                                    ring.phaseDuration = duration;
                                    break;
                                }
                                case 2:
                                case 3:
                                    break;
                                default:
                                    throw new NoWhenBranchMatchedException();
                            }
                        } else if (!fills && (!paused || ring.phase != RingPhase.FILLING)) {
                            // Neither completing nor filling: drain
                            switch (ring.phase.ordinal()) {
                                case 0:
                                case 4:
                                    break;
                                case 1:
                                case 2:
                                case 3: {
                                    RingPhase draining = RingPhase.DRAINING;
                                    // Drain time scales with the current fill at 2 s per full
                                    // ring, with a 0.3 s minimum: progress 0.6 gives 1.2 s.
                                    double duration = Math.max(progress * 2.0d, 0.3d);
                                    ring.startProgress = ring.progressAt(now);
                                    ring.phase = draining;
                                    ring.phaseStart = now;
                                    ring.phaseDuration = duration;
                                    break;
                                }
                                default:
                                    throw new NoWhenBranchMatchedException();
                            }
                        } else {
                            // Filling states reach this branch, and so does NoConnectionState
                            // while the ring is FILLING, so a lost connection does not drain a
                            // fill in progress.
                            switch (ring.phase.ordinal()) {
                                case 0:
                                case 4: {
                                    // fillStart is recorded here for the completing duration
                                    // computed later.
                                    ring.fillStart = now;
                                    RingPhase filling = RingPhase.FILLING;
                                    ring.startProgress = ring.progressAt(now);
                                    ring.phase = filling;
                                    ring.phaseStart = now;
                                    ring.phaseDuration = 0.0d;
                                    break;
                                }
                                case 1:
                                case 2:
                                case 3:
                                    break;
                                default:
                                    throw new NoWhenBranchMatchedException();
                            }
                        }
                    }
                }

                // Colors and the ring redraw run after the state and ring phase are stored.
                button.updateColors();

                // Force ring redraw
                button.ring.invalidate();

                button.setEnabled(enabled);
                // Disabled states are dimmed to 0.6 alpha, except NoConnectionState and
                // ServerSubscribedState, which stay fully opaque even when disabled.
                button.setAlpha(!enabled && !(z instanceof NoConnectionState) && !(z instanceof ServerSubscribedState) ? 0.6f : 1.0f);

                // The listener is optional and runs last, after every view change for this state.
                Function1 stateListener = button.onStateChanged;
                if (stateListener != null) {
                    stateListener.invoke(z);
                }

                return Unit.INSTANCE;
            }
            // Any kind other than 0 and 1 lands here; the emitted value must be a Number, and
            // reading it only enforces that cast.
            default: {
                ((Number) t).longValue();
                SpeedTestFragment fragment = (SpeedTestFragment) this.target;
                // A lastTestTime of 0 means no test has run yet, so there are no results to
                // render.
                if (fragment.lastTestTime != 0L) {
                    fragment.renderResults();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
