/*
 * Abstract base task that passes null to its RemoteStub superclass constructor.
 */
package app.core;

public abstract class AbstractBaseTask extends RemoteStub implements RemoteInterface {
    public static final int DEFAULT_VALUE = 0;

    protected AbstractBaseTask() {
        super(null);
    }
}
