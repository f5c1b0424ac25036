/*
 * Immutable holder exposing a single Config through its public final value field.
 */
package app.core;

public final class CbHolder {
    public final Config value;

    public CbHolder(Config config) {
        this.value = config;
    }
}
