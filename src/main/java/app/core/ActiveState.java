/*
 * Singleton State whose string form is the fixed label Active.
 */
package app.core;

public final class ActiveState implements State {
    public static final ActiveState ACTIVE = new ActiveState();

    @Override
    public final String toString() {
        return "Active";
    }
}
