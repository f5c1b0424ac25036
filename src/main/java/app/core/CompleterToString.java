/*
 * Describes a still-pending future for debugging by reading the completer's state through a
 * reference that may already be cleared.
 */
package app.core;

public final class CompleterToString extends FutureBase {
    public final CompleterRef completer;

    public CompleterToString(CompleterRef completer) {
        this.completer = completer;
    }

    @Override
    public final String pendingToString() {
        // A null state means the referent was collected, so only the warning can be given;
        // otherwise the text looks like tag=[x].
        CompleterState state = (CompleterState) this.completer.reference.get();
        if (state == null) {
            return "Completer object has been garbage collected, future will fail soon";
        }
        return LogHelper2.concat("tag=[", String.valueOf(state.tag), "]");
    }
}
