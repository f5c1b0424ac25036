/*
 * Serves two roles, chosen by the constructor. With a camera, a state holder and a view, it
 * watches camera status: closing or released states set the stream to IDLE and cancel a started
 * setup chain, while opening or open states start a chain of async steps. With an event hub, a
 * source and a key, it posts playback events to the hub's handler, and dispatch passes an event to
 * the fanout registered for the key. The fields are reused with different types in each role, so
 * each cast assumes the matching constructor was used.
 */
package app.core;

import java.util.ArrayList;
import java.util.concurrent.Future;

public final class StreamStateObserver implements StateObserver, EndHandler {
    public Object state;
    public Object observer;
    public Object future;
    public final Object service;
    public final Object stateHolder;
    public boolean started;

    @Override
    public void onStateChanged(Object type) {
        final CameraStatus newState = (CameraStatus) type;

        // Any closing-side status resets the stream to IDLE. The pending chain is cancelled
        // without interrupting, and only when a start was under way.
        if (newState == CameraStatus.CLOSING || newState == CameraStatus.CLOSED ||
                newState == CameraStatus.RELEASING || newState == CameraStatus.RELEASED) {
            setState(StreamState.IDLE);
            if (started) {
                started = false;
                final Future f = (FutureChain) future;
                if (f != null) {
                    f.cancel(false);
                    future = null;
                }
            }
        } else if ((newState == CameraStatus.OPENING || newState == CameraStatus.OPEN || newState == CameraStatus.PENDING_OPEN) && !started) {
            final CameraHandle session = (CameraHandle) service;
            setState(StreamState.IDLE);
            // The same list is passed to both the session starter and the setup callback, so both
            // work on one collection.
            final ArrayList pendingItems = new ArrayList<>();
            final PendingResult l = DeviceIds.transformAsync(
                FutureChain.from(ForegroundServiceHelper.toFuture(new SessionStarter(session, this, pendingItems))),
                new StreamStartFunction(this),
                LazyFactory.directExecutor()
            );

            final StreamStartFunction next = new StreamStartFunction(this);
            final InlineExecutor executor = LazyFactory.directExecutor();
            // A second transform stage is chained after the first. future holds this last stage,
            // which is what later cancellation targets.
            final FutureChain chain = DeviceIds.transformAsync(
                    l,
                    new FunctionAdapter(next, 26),
                    executor
            );
            this.future = chain;
            // The setup callback runs when the final stage completes, on the direct executor, so
            // it runs on whichever thread completes that stage.
            chain.addListener(new DelayedRunnable(chain, 0, new StreamSetupCallback(session, this, pendingItems)), LazyFactory.directExecutor());
            started = true;
        }
    }

    /**
     * The state is compared and swapped under the lock, but the holder is updated outside it, and
     * only when the state really changed.
     */
    public void setState(StreamState newState) {
        boolean changed;
        synchronized (this) {
            // state must be non-null here. In the event-hub role it starts null, so this method
            // serves the camera role.
            changed = !((StreamState) state).equals(newState);
            if (changed) state = newState;
        }
        if (changed) {
            newState.toString();
            ForegroundServiceHelper.isLoggable("StreamStateObserver");
            ((StateHolder) stateHolder).set(newState);
        }
    }

    public void dispatch(PlaybackEvent player) {
        EventHub eventEmitter = (EventHub) future;
        ControlKey controlState = (ControlKey) stateHolder;
        // Events for a key with no registered fanout are dropped.
        Fanout fanout = (Fanout) eventEmitter.trackers.get(controlState);

        if (fanout != null) {
            fanout.deliver(player);
        }
    }

    @Override
    public void onEvent(PlaybackEvent player) {
        EventHub eventEmitter = (EventHub) future;

        // Delivery is deferred to the hub's handler rather than done on the caller's thread.
        eventEmitter.handler.post(new DeferredTask(9, this, player, false));
    }

    @Override
    public void onError(Throwable error) {
        // On failure the chain is cancelled and cleared, and the stream returns to IDLE.
        final Future f = (FutureChain) future;

        if (f != null) {
            f.cancel(false);
            future = null;
        }
        setState(StreamState.IDLE);
    }

    public StreamStateObserver(CameraHandle camera, StateHolder holder, StreamView view) {
        this.started = false;
        this.service = camera;
        this.stateHolder = holder;
        this.observer = view;
        // The initial state is read from the holder, so setState reports only changes made after
        // construction.
        synchronized (this) {
            this.state = (StreamState) holder.getValue();
        }
    }

    public StreamStateObserver(EventHub hub, EventSource source, ControlKey key) {
        this.future = hub;
        this.state = null;
        this.observer = null;
        this.started = false;
        this.service = source;
        this.stateHolder = key;
    }
}
