package app.core;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * A {@link CornerSize} clamped to half of the smaller side of the bounds.
 */
public final class RelativeCornerSize implements CornerSize {

    /**
     * The cornerSize value used in this {@link CornerSize}.
     */
    public final float radius;

    /**
     * Creates a new instance.
     *
     * @param radius the corner radius
     */
    public RelativeCornerSize(float radius) {
        this.radius = radius;
    }

    @Override
    public float getCornerSize(@NonNull RectF bounds) {
        // Caps the radius at half the shorter side; for example, bounds of 100 by 40 give 20.
        float bound = Math.min(bounds.width() / 2f, bounds.height() / 2f);
        return DeviceIds.clamp(this.radius, 0f, bound);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RelativeCornerSize)) {
            return false;
        }
        RelativeCornerSize that = (RelativeCornerSize) other;
        // Equality compares only the raw radius with ==.
        return this.radius == that.radius;
    }

    @Override
    public int hashCode() {
        // Boxes radius to Float, so the hash follows Float.hashCode.
        return Arrays.hashCode(new Object[] { this.radius });
    }
}
