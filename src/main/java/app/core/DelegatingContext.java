/*
 * Adds nothing of its own; passes the message to ContextBase.
 */
package app.core;

public final class DelegatingContext extends ContextBase {
    public DelegatingContext(MessageBase messageBase) {
        super(messageBase);
    }
}
