/*
 * Exposes the Class object of libcore.io.Memory as a constant, resolved when this class
 * initializes.
 */
package app.core;

import libcore.io.Memory;

public abstract class MemoryAccess {
    public static final Class memoryClass = Memory.class;
}
