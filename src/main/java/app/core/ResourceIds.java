package app.core;

/**
 * Exposes one int constant in a static array; final fixes the array reference, not its element.
 */
public abstract class ResourceIds {
    public static final int[] ids = {2130969833};
}
