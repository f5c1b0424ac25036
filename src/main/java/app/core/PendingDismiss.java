package app.core;

import androidx.appcompat.widget.ActionBarContextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

/**
 * A deferred "dismiss" event for an action mode bar.
 */
public final class PendingDismiss implements PendingAction {

    /**
     * Holds either the bar or the digest, depending on the constructor; cancel() and fire() only
     * work when it holds the bar.
     */
    public final Object target;

    /**
     * When true, fire() returns without touching the target; arm() sets it and cancel() clears it.
     */
    public boolean dismissed;

    /**
     * Passed to b when fired; only the digest constructor sets it, so it stays 0 for the bar
     * constructor.
     */
    public int timeout;

    /**
     * Creates a new instance.
     *
     * @param bar the action mode bar
     */
    public PendingDismiss(ActionBarContextView bar) {
        this.target = bar;
        this.dismissed = false; // default value
    }

    /**
     * Creates a new instance that holds a message digest.
     *
     * @param digest  the message digest
     * @param timeout the value passed on to the bar when fired
     */
    public PendingDismiss(MessageDigest digest, int timeout) {
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        this.target = digest;
        this.timeout = timeout;
    }

    /**
     * Marks the action as dismissed so that {@link #fire()} does nothing.
     */
    @Override
    public void arm() { dismissed = true; }

    /**
     * Notifies the bar and clears the dismissed flag.
     */
    @Override
    public void cancel() {
        final ActionBarContextView bar = (ActionBarContextView) target;
        ActionBarContextView.a(bar);
        dismissed = false;
    }

    /**
     * Perform the deferred action unless it was dismissed.
     */
    @Override
    public void fire() {
        // Checked first so an armed action neither clears c0 nor calls b.
        if (dismissed) return;
        final ActionBarContextView bar = (ActionBarContextView) target;
        bar.c0 = null;
        ActionBarContextView.b(bar, timeout);
    }
}
