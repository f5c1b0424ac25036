/*
 * Three-argument callback whose action is chosen by an integer kind. Kind 0 passes the first
 * argument, cast to Throwable, to an exception handler. Kind 1 clears a mutex lock's owner and
 * then unlocks it. Any other kind cancels an event source. Every call returns Unit.
 */
package app.core;

import kotlin.Unit;

public final class CallbackFunction implements TriFunction {
    public final int kind;
    public final Object target;

    /**
     * The waiter argument is not stored; this constructor always selects kind 1 with the lock as
     * target.
     */
    public CallbackFunction(MutexLock mutexLock, MutexWaiter waiter) {
        this.kind = 1;
        this.target = mutexLock;
    }

    public CallbackFunction(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.kind) {
            case 0:
                ((ExceptionHandler) this.target).invoke((Throwable) obj);
                break;
            case 1:
                MutexLock mutexLock = (MutexLock) this.target;
                MutexLock.OWNER_UPDATER.set(mutexLock, null);
                mutexLock.unlock(null);
                break;
            default:
                ((EventSource) this.target).onCancel();
                break;
        }
        return Unit.INSTANCE;
    }
}
