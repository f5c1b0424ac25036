/*
 * Holds one final WrappedDelegate reference on top of EmptyBase and adds no behavior.
 */
package app.core;

public final class WrapperHolder extends EmptyBase {

   public final WrappedDelegate delegate;

   public WrapperHolder(WrappedDelegate delegate) {
      super();
      this.delegate = delegate;
   }
}
