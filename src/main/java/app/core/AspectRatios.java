/*
 * Shares a single 16:9 Rational constant.
 */
package app.core;

import android.util.Rational;

public abstract class AspectRatios {
    public static final Rational RATIO_16_9 = new Rational(16, 9);
}
