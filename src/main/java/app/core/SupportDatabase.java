/*
 * Closeable handle that exposes an SqlDatabase and a write-ahead logging switch.
 */
package app.core;

import java.io.Closeable;

public interface SupportDatabase extends Closeable {

    SqlDatabase getSupportDatabase();

    void setWriteAheadLoggingEnabled(boolean enabled);
}
