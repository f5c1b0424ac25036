/*
 * Corner treatment that scales the size by the interpolation, resets the path with that radius at
 * angles 180 and 90, then draws a line to (radius, 0).
 */
package app.core;

public final class ArcPathOp extends CornerTreatment {
    @Override
    public final void applyArc(ShapePath path, float size, float interpolation) {
        float radius = size * interpolation;
        double dRadians = Math.toRadians(90.0f);
        path.reset(radius, 180.0f, 90.0f);
        path.lineTo((float) (Math.sin(dRadians) * radius), (float) (Math.sin(Math.toRadians(0.0f)) * radius));
    }
}
