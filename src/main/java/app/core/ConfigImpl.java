/*
 * Final concrete subclass of ConfigBase that adds no members of its own.
 */
package app.core;

public final class ConfigImpl extends ConfigBase {
}
