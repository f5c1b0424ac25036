/*
 * Immutable set holding exactly one element. Size is always 1, membership is equality with that
 * element, iteration goes through a SingletonIterator, and the string form is the element in
 * brackets, for example [a].
 */
package app.core;

import java.util.Iterator;

public final class SingletonImmutableSet extends ImmutableSetBase {
   public final transient Object element;

   public SingletonImmutableSet(Object element) {
      super(0);
      this.element = element;
   }

   @Override
   public final boolean contains(Object other) {
      return this.element.equals(other);
   }

   @Override
   public final int copyTo(Object[] dest) {
      // Writes only slot 0 and returns the count written, so dest must have room for at least one
      // element.
      dest[0] = this.element;
      return 1;
   }

   @Override
   public final int hashCode() {
      // This follows the set hash rule: a one-element set hashes to its element's hash.
      return this.element.hashCode();
   }

   @Override
   public final Iterator iterator() {
      return new SingletonIterator(this.element);
   }

   @Override
   public final int size() {
      return 1;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("[");
      builder.append(this.element.toString());
      builder.append(']');
      return builder.toString();
   }
}
