/*
 * Empty abstract subclass of BaseComponent that adds no members of its own.
 */
package app.core;

public abstract class BaseViewModel extends BaseComponent {}
