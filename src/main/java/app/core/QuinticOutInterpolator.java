/*
 * Eases out on a quintic curve, fast at first and flattening to 1 at input 1; whatever type is
 * given, the same curve applies.
 */
package app.core;

import android.view.animation.Interpolator;

public final class QuinticOutInterpolator implements Interpolator {

	public final int type;

	public QuinticOutInterpolator(int type) {
		this.type = type;
	}

	@Override
	public final float getInterpolation(float input) {
		switch (type) {
			default:
				// (x - 1)^5 + 1
				float t = input - 1f;
				return (t * t * t * t * t) + 1f;
		}
	}
}
