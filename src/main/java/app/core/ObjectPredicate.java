/*
 * A single-method test that accepts any object and reports whether it passes.
 */
package app.core;

public interface ObjectPredicate {
   boolean test(Object value);
}
