/*
 * Lookup table filled once at class load; the array needs at least eight slots, and any slot past
 * index 7 stays 0.
 */
package app.core;

public abstract class IndexMapHolder {
    public static final int[] indexMap = new int[LogHelper.create(8).length];

    static {
        indexMap[0] = 1;
        indexMap[1] = 2;
        indexMap[6] = 3;
        indexMap[2] = 4;
        indexMap[3] = 5;
        indexMap[4] = 6;
        indexMap[5] = 7;
        indexMap[7] = 8;
    }
}
