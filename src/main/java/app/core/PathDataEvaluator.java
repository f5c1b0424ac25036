package app.core;

import android.animation.TypeEvaluator;

public final class PathDataEvaluator implements TypeEvaluator {
    public PathNode[] pathData;

    @Override
    public final Object evaluate(float fraction, Object startValue, Object endValue) {
        PathNode[] startPath2 = (PathNode[]) startValue;
        PathNode[] endPath2 = (PathNode[]) endValue;
        if (!PathNodeUtils.canMorph(startPath2, endPath2)) {
            throw new IllegalArgumentException("Can't interpolate between two incompatible pathData");
        }
        if (!PathNodeUtils.canMorph(this.pathData, startPath2)) {
            this.pathData = PathNodeUtils.deepCopyNodes(startPath2);
        }
        // Linearly blend each node's parameters between the start and end paths
        for (int i = 0; i < startPath2.length; i++) {
            PathNode pathDataNode = this.pathData[i];
            PathNode startSeg = startPath2[i];
            PathNode endSeg = endPath2[i];
            pathDataNode.getClass();
            pathDataNode.type = startSeg.type;
            int i2 = 0;
            while (true) {
                float[] fArr = startSeg.params;
                if (i2 >= fArr.length) {
                    break;
                }
                float[] fArr2 = pathDataNode.params;
                fArr2[i2] = (endSeg.params[i2] * fraction) + ((1.0f - fraction) * fArr[i2]);
                i2++;
            }
        }
        return this.pathData;
    }
}
