package app.core;

import libcore.io.Memory;

public abstract class ByteOrderHolder {
    /**
     * Always 0, as assigned in the static block.
     */
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
        // References libcore.io.Memory so that it is resolved when this class initializes.
        Class<Memory> memoryClass = Memory.class;
    }
}
