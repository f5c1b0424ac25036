/*
 * Builds two int lookup tables once during static initialization, one sized by LogHelper.values(5)
 * and one by values(7). Slot i holds i for 1 to 4 in the first table and 1 to 6 in the second, and
 * every other slot stays 0. The arrays must be at least 5 and 7 long, or class initialization
 * fails with an index error that the NoSuchFieldError handlers do not catch.
 */
package app.core;

public abstract class EnumMappings {
    /**
     * Index 0, and any index past 4, reads as 0.
     */
    public static final int[] firstMapping;
    /**
     * Index 0, and any index past 6, reads as 0.
     */
    public static final int[] secondMapping;

    static {
        int[] iArr = new int[LogHelper.values(5).length];
        try {
            iArr[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr[2] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr[3] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr[4] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        firstMapping = iArr;
        int[] iArr2 = new int[LogHelper.values(7).length];
        try {
            iArr2[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr2[2] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr2[3] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr2[4] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr2[5] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr2[6] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        secondMapping = iArr2;
    }
}
