/*
 * Unchecked exception that carries the dependency key that was not found; its message is "Missing
 * " followed by the key's string form.
 */
package app.core;

public final class MissingDependencyException extends UnsupportedOperationException {
    public final DependencyKey missingKey;

    public MissingDependencyException(DependencyKey dependencyKey) {
        super();
        this.missingKey = dependencyKey;
    }

    @Override
    public final String getMessage() {
        return "Missing " + this.missingKey;
    }
}
