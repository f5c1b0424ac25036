package app.core;

/**
 * Declares no methods, so implementing it adds no obligations and only tags a type.
 */
public interface MarkerInterface {}
