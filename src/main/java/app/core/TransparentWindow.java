/*
 * A window variant whose isEnabled always reports true; the constructor passes owner and params
 * straight to the base window.
 */
package app.core;

public final class TransparentWindow extends WindowBase {
    @Override
    public final boolean isEnabled() {
        return true;
    }

    public TransparentWindow(WindowHost owner, WindowParams params) {
        super(owner, params);
    }
}
