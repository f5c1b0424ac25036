/*
 * Empty abstract base type with no fields or methods, so subclasses supply all state and behavior.
 */
package app.core;

public abstract class AbstractBase {
}
