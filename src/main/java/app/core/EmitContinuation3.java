/*
 * Continuation for a suspending emit on the given flow. When it is resumed, it stores the result,
 * sets the sign bit of resumeState and calls flow.emit again with a null value and itself.
 * firstValue and spilledFlow hold nothing until that emit sets them.
 */
package app.core;

import kotlin.coroutines.Continuation;

public final class EmitContinuation3 extends Continuation3 {
    public RegionChangedOverlay spilledFlow;
    public final RegionChangedOverlay flow;
    public Object firstValue;
    public int resumeState;
    public Object secondValue;

    public EmitContinuation3(RegionChangedOverlay regionChangedOverlay, Continuation continuation2) {
        super(continuation2);
        this.flow = regionChangedOverlay;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.secondValue = obj;
        // OR-ing in Integer.MIN_VALUE makes resumeState negative while the bits below keep their
        // values.
        this.resumeState |= Integer.MIN_VALUE;
        return this.flow.emit(null, this);
    }
}
