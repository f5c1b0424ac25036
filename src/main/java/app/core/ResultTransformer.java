/*
 * Abstract base for objects that turn a TransformSource into a result of any type.
 */
package app.core;

public abstract class ResultTransformer {
    public abstract Object transform(TransformSource source);
}
