/*
 * Immutable pairing of a key class and a value class with the codec given for them.
 */
package app.core;

public final class TypeBinding {
   public final Class keyClass;
   public final Codec codec;
   public final Class valueClass;

   public TypeBinding(Class keyClass, Class valueClass, Codec codec) {
      this.keyClass = keyClass;
      this.valueClass = valueClass;
      this.codec = codec;
   }
}
