/*
 * Maps the logical OperatorType constants AND, NOT and OR to case numbers 1 to 3 by ordinal for
 * switch use. Other ordinals stay 0, and a missing constant is skipped.
 */
package app.core;

public abstract class LogicOpSwitchMap {
    public static final int[] $SwitchMap$app$core$OperatorType = new int[OperatorType.values().length];

    static {
        try {
            $SwitchMap$app$core$OperatorType[OperatorType.AND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$core$OperatorType[OperatorType.NOT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$core$OperatorType[OperatorType.OR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
