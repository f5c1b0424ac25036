/*
 * Abstract base that passes null and 0 to its parent's constructor.
 */
package app.core;

public abstract class DefaultBase extends AbstractBase implements RemoteCallbackInterface {
    public static final int DEFAULT_FLAGS = 0;

    protected DefaultBase() {
        super(null, 0);
    }
}
