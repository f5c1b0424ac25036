/*
 * Renders a round connect button with status text, a subtitle, a power icon and a ConnectRingView
 * whose fill follows the shared RingAnimator. The constructor inflates the internal layout, keeps
 * its child views, and wires the ring's frame callback and the card's click listener to helper
 * objects. updateColors derives the ring, icon and background colours from the current
 * DisplayState and RingAnimator phase. It also shows a temporary "via relay" label when the ring
 * first becomes full in relay mode. While the view is attached, a coroutine runs in the nearest
 * lifecycle owner's scope; detaching cancels it and drops pending handler callbacks.
 */
package com.dalrinia.vpn.ui.connect;

import app.core.ActionDispatcher;
import app.core.ActionRunnable;
import kotlinx.coroutines.BuildersKt;
import app.core.ClickDispatcher;
import androidx.core.graphics.ColorUtils;
import app.core.ConnectActions;
import app.core.ConnectButtonTicker;
import app.core.ConnectedState;
import app.core.DisplayState;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.core.IdleState;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;
import androidx.lifecycle.LifecycleOwner;
import app.core.RingAnimator;
import app.core.RingPhase;
import kotlin.ResultKt;
import app.core.ShadowCircleDrawable;
import app.core.SpeedLimitState;
import app.core.SuspendActions;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrinia.vpn.handler.ConnectOutcomeTracker;
import com.dalrinia.vpn.site.R;
import com.google.android.material.card.MaterialCardView;

public final class ConnectButtonView extends MaterialCardView {
    public Function1 onStateChanged;

    public Function0 onUserToggleTap;
    public ConnectActions handler;

    public Job collectJob;

    /**
     * Starts as IdleState; clearRelayLabel restores its label text.
     */
    public DisplayState state;
    public int lastRingState_boxed;

    public final TextView statusText;

    public final TextView subtitleText;

    public final ConnectRingView ring;

    public final ImageView powerIcon;

    public final ColorStateList defaultTextColors;

    /**
     * Last applied icon tint, so the tint is set only when it changes; null forces the first
     * apply.
     */
    public Integer lastIconTint_boxed;

    /**
     * Last applied circle fill colour, cached for the same reason as the icon tint.
     */
    public Integer lastBackgroundColor_boxed;

    public final GradientDrawable background;

    public final Handler mainHandler;

    public final ConnectButtonTicker tickRunnable;

    public final ActionRunnable relayLabelReset;
    public boolean relayLabelShown;
    public boolean pendingAnimation;

    /**
     * Whether the ring was full at the previous update; null before the first update and after
     * detach, and only FALSE can arm the relay label.
     */
    public Boolean lastFullState_boxed;

    public final Handler resetHandler;

    /**
     * String ids for the throttled and limit subtitles.
     */
    public final int[] throttleMessageIds;

    public final ConnectButtonTicker removeRunnable;
    public static final int STATE_IDLE = 0;

    static {
        Color.rgb(0x2f, 0xbf, 0x5a);
        Color.rgb(0x1f, 0xa5, 0x48);
        Color.rgb(0x8a, 0x90, 0x9c);
    }

    public ConnectButtonView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        GradientDrawable gradientDrawable;
        Intrinsics.checkNotNullParameter(context, "context");
        this.state = IdleState.INSTANCE;
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        this.background = gradientDrawable;
        float f = getResources().getDisplayMetrics().density;
        new ShadowCircleDrawable();
        // Strips the card's own corner radius, elevation, fill, ripple and foreground so that only
        // the inflated circle is drawn.
        setRadius(0.0f);
        setCardElevation(0.0f);
        setCardBackgroundColor(0);
        setRippleColor(ColorStateList.valueOf(0));
        setForeground(null);
        setClickable(true);
        setFocusable(true);
        // attachToRoot is true, so the inflated children become direct children of this card.
        LayoutInflater.from(context).inflate(R.layout.view_connect_button_internal, this, true);
        View viewFindViewById = findViewById(R.id.tvConnectStatus);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById, "findViewById(...)");
        TextView textView = (TextView)viewFindViewById;
        this.statusText = textView;
        View viewFindViewById2 = findViewById(R.id.tvConnectSubtitle);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById2, "findViewById(...)");
        TextView textView2 = (TextView)viewFindViewById2;
        this.subtitleText = textView2;
        View viewFindViewById3 = findViewById(R.id.connectCircle);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById3, "findViewById(...)");
        View viewFindViewById4 = findViewById(R.id.viewConnectIndicator);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById4, "findViewById(...)");
        ConnectRingView connectRingView = (ConnectRingView)viewFindViewById4;
        this.ring = connectRingView;
        View viewFindViewById5 = findViewById(R.id.ivConnectPower);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById5, "findViewById(...)");
        ImageView imageView = (ImageView)viewFindViewById5;
        this.powerIcon = imageView;
        // The default text colours are kept so clearRelayLabel can undo the red relay label.
        ColorStateList textColors = textView.getTextColors();
        Intrinsics.checkNotNullExpressionValue(textColors, "getTextColors(...)");
        this.defaultTextColors = textColors;
        // The oval GradientDrawable becomes connectCircle's background; updateColors recolours it
        // through the background field.
        viewFindViewById3.setBackground(gradientDrawable);
        connectRingView.setMetal(false);
        {
            connectRingView.setOnFrame(new ActionDispatcher(this, 6));
        }
        {
            setOnClickListener(new ClickDispatcher(this, 5));
        }
        // mainHandler and resetHandler both post to the main looper; detach clears resetHandler
        // only of removeRunnable but clears mainHandler entirely.
        this.mainHandler = new Handler(Looper.getMainLooper());
        {
            this.tickRunnable = new ConnectButtonTicker(this, 0);
        }
        {
            this.relayLabelReset = new ActionRunnable(this, 22);
        }
        this.resetHandler = new Handler(Looper.getMainLooper());
        this.throttleMessageIds = new int[]{R.string.connect_sub_throttled, R.string.connect_sub_limit};
        {
            this.removeRunnable = new ConnectButtonTicker(this, 1);
        }
    }

    public final Function1 getOnStateChanged() {
        return this.onStateChanged;
    }

    public final Function0 getOnUserToggleTap() {
        return this.onUserToggleTap;
    }

    public final void updateColors() {
        boolean z = false;
        DisplayState connectionState = this.state;
        RingAnimator ringAnimator = RingAnimator.INSTANCE;
        int colorMetal = ConnectRingView.COLOR_METAL;
        // Seconds since boot, the same time base the ring passes to RingAnimator, so phaseStart
        // and fillStart compare directly.
        double dElapsedRealtime = SystemClock.elapsedRealtime() / 1000.0d;

        boolean z6 = connectionState instanceof SpeedLimitState;

        // A SpeedLimitState uses the switching colour for the arc and the icon; every other state
        // uses the connected colour.
        int color = getContext().getColor(z6 ? R.color.colorSwitching : R.color.colorConnected);
        int color2 = getContext().getColor(R.color.connect_off_ring);

        boolean z5 = connectionState instanceof ConnectedState;

        // The ring counts as full once it is full or has finished its completing phase
        if (z5 || z6) {
            // For example, a COMPLETING phase that started at 10.0 s with a 0.6 s duration counts
            // as full from 10.6 s onwards.
            RingPhase phase = ringAnimator.phase;
            z = phase == RingPhase.FULL
                    || phase == RingPhase.COMPLETING && dElapsedRealtime - ringAnimator.phaseStart >= ringAnimator.phaseDuration;
        }

        // Relay mode means the ring is full, pendingAnimation is set and the speed limit is not
        // active.
        boolean z8 = z && this.pendingAnimation && !z6;
        // The label fires only on a false-to-true edge of fullness; removing the pending reset
        // first restarts the 3000 ms timer instead of stacking a second one.
        if (Intrinsics.areEqual(this.lastFullState_boxed, Boolean.FALSE) && z && z8) {
            this.relayLabelShown = true;
            this.statusText.setText("via relay");
            this.statusText.setTextColor(getContext().getColor(R.color.connect_slow_red));
            this.mainHandler.removeCallbacks(this.relayLabelReset);
            this.mainHandler.postDelayed(this.relayLabelReset, 3000L);
        }
        // Recorded after the edge check so the next call compares against this one.
        this.lastFullState_boxed = Boolean.valueOf(z);

        int relayBlue = getContext().getColor(R.color.connect_relay_blue);
        double sinceFilling;
        // After 5 s of filling the icon blinks red, half of each second
        if (ringAnimator.phase == RingPhase.FILLING
                && (sinceFilling = dElapsedRealtime - ringAnimator.fillStart) >= 5.0d
                && ((sinceFilling - 5.0d) % 1.0d) < 0.5d) {
            relayBlue = getContext().getColor(R.color.connect_slow_red);
        } else if (!z8) {
            relayBlue = z ? color : color2;
        }
        Integer num = this.lastIconTint_boxed;
        if (num == null || relayBlue != num.intValue()) {
            this.lastIconTint_boxed = relayBlue;
            this.powerIcon.setImageTintList(ColorStateList.valueOf(relayBlue));
        }

        // Alpha 41 of 255 gives the circle a fill of about 16% opacity in the full or off colour.
        int iRgb = ColorUtils.setAlphaComponent(z ? color : color2, 41);
        Integer num2 = this.lastBackgroundColor_boxed;
        if (num2 == null || iRgb != num2.intValue()) {
            this.lastBackgroundColor_boxed = iRgb;
            this.background.setColor(iRgb);
        }

        // The arc always takes the state colour; setArcColor skips the redraw when the colour is
        // unchanged.
        this.ring.setArcColor(color);
    }

    /**
     * Cancels a pending label reset; the text and colour are restored only if the relay label is
     * currently shown.
     */
    public final void clearRelayLabel() {
        this.mainHandler.removeCallbacks(this.relayLabelReset);
        if (this.relayLabelShown) {
            this.relayLabelShown = false;
            this.statusText.setTextColor(this.defaultTextColors);
            this.statusText.setText(this.state.label);
        }
    }

    /**
     * True only when the attempt snapshot has a non-null relay; any throwable from the lookup
     * counts as false.
     */
    public static boolean hasRelay() {
        Object objCreateFailure;
        try {
            objCreateFailure = Boolean.valueOf(ConnectOutcomeTracker.INSTANCE.attemptSnapshot$vpn().getRelay() != null);
        } catch (Throwable th) {
            objCreateFailure = ResultKt.createFailure(th);
        }
        if (objCreateFailure instanceof kotlin.Result.Failure) {
            objCreateFailure = null;
        }
        Boolean bool = (Boolean) objCreateFailure;
        if (bool != null) {
            return bool.booleanValue();
        }
        return false;
    }

    @Override
    public final void onAttachedToWindow() {
        LifecycleOwner lifecycleOwner;
        super.onAttachedToWindow();
        // Nearest lifecycle owner up the view tree, also following disjoint parents
        View view = this;
        while (true) {
            if (view == null) {
                lifecycleOwner = null;
                break;
            }
            Object tag = view.getTag(R.id.view_tree_lifecycle_owner);
            if (tag instanceof LifecycleOwner) {
                lifecycleOwner = (LifecycleOwner) tag;
            } else {
                lifecycleOwner = null;
            }
            if (lifecycleOwner != null) {
                break;
            }
            ViewParent parent = view.getParent();
            if (parent == null) {
                // A view with no parent can still point to a parent through the disjoint-parent
                // tag, and the search continues there.
                Object disjointParent = view.getTag(R.id.view_tree_disjoint_parent);
                if (disjointParent instanceof ViewParent) {
                    parent = (ViewParent) disjointParent;
                } else {
                    parent = null;
                }
            }
            if (parent instanceof View) {
                view = (View) parent;
                continue;
            }
            view = null;
        }
        // Without a lifecycle owner no coroutine is launched, and any earlier job stays as it was.
        if (lifecycleOwner == null) {
            return;
        }
        Job job = this.collectJob;
        // Cancelling the previous job keeps a re-attach from leaving two coroutines running.
        if (job != null) {
            job.cancel(null);
        }
        this.collectJob = BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(lifecycleOwner), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SuspendActions(this, null, 4));
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Job job = this.collectJob;
        if (job != null) {
            job.cancel(null);
        }
        this.collectJob = null;
        this.resetHandler.removeCallbacks(this.removeRunnable);
        // Clears every pending callback on mainHandler, including the relay-label reset.
        this.mainHandler.removeCallbacksAndMessages(null);
        // Resetting to null keeps the next attach from firing the relay label on stale state.
        this.lastFullState_boxed = null;
    }

    public final void setHandler(ConnectActions connectActions) {
        Intrinsics.checkNotNullParameter(connectActions, "handler");
        this.handler = connectActions;
    }

    public final void setOnStateChanged(Function1 function1) {
        this.onStateChanged = function1;
        // The new listener is called at once with the current state, so it starts in sync without
        // waiting for a change.
        if (function1 != null) {
            function1.invoke(this.state);
        }
    }

    public final void setOnUserToggleTap(Function0 function0) {
        this.onUserToggleTap = function0;
    }
}
