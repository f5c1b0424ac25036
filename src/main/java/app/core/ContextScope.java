/*
 * Coroutine scope holder with two modes, chosen by which constructor is used. Mode 0 returns and
 * prints the context it was given. Mode 1 uses the default dispatchers object as its context and
 * keeps Object's toString. Both methods switch on kind, so any kind other than 0 behaves like 1.
 */
package app.core;

public final class ContextScope implements ScopeOwner {
    // 0: wraps the given context; 1: uses the default dispatcher context.
    public final int kind;
    public final ScopeContext context;

    public ContextScope(ScopeContext context) {
        this.kind = 0;
        this.context = context;
    }

    @Override
    public final ScopeContext getCoroutineContext() {
        switch (this.kind) {
            case 0:
                return this.context;
            case 1:
            default:
                // In mode 1 the stored value is the dispatchers object, returned through a cast to
                // a context element.
                return (ContextElement) this.context;
        }
    }

    @Override // java.lang.Object
    public String toString() {
        switch (this.kind) {
            case 0:
                return "CoroutineScope(coroutineContext=" + this.context + ')';
            case 1:
            default:
                return super.toString();
        }
    }

    public ContextScope() {
        this.kind = 1;
        TaskDispatcher dispatcher = DispatcherProvider.DEFAULT;
        this.context = DefaultDispatchers.INSTANCE;
    }
}
