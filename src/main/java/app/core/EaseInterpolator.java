/*
 * Transforms a fraction through Interpolations.lerp with bounds 0.4 and 1.0, passing the type on
 * to InsetsHelper.
 */
package app.core;

public final class EaseInterpolator extends InsetsHelper {
   @Override
   public final float transform(float fraction) {
      return Interpolations.lerp(0.4F, 1.0F, fraction);
   }

   public EaseInterpolator(int type) {
      super(type);
   }
}
