/*
 * Builds a lookup from OperatorType ordinal to switch case number for the seven bitwise operators,
 * numbered 1 to 7 in the order listed. The array is sized to all enum constants, so every
 * non-bitwise ordinal keeps the default 0. Each assignment catches NoSuchFieldError, so a constant
 * missing from the enum leaves its entry unset instead of failing class initialization.
 */
package app.core;

public abstract class OperatorSwitchMap {
    public static final int[] $SwitchMap$app$core$OperatorType = new int[OperatorType.values().length];

    static {
        try {
            $SwitchMap$app$core$OperatorType[OperatorType.BITWISE_AND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$core$OperatorType[OperatorType.BITWISE_LEFT_SHIFT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$core$OperatorType[OperatorType.BITWISE_NOT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$core$OperatorType[OperatorType.BITWISE_OR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$core$OperatorType[OperatorType.BITWISE_RIGHT_SHIFT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$core$OperatorType[OperatorType.BITWISE_UNSIGNED_RIGHT_SHIFT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$core$OperatorType[OperatorType.BITWISE_XOR.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
