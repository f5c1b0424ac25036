package app.core;

import java.util.Arrays;

/**
 * Collects longs in a growable array and builds a LongArrayValue trimmed to size.
 */
public final class LongArrayBuilder extends ArrayBuilder {
   public long[] elements;
   public int size;

   @Override
   public final void ensureCapacity(int requiredCapacity) {
      if (this.elements.length < requiredCapacity) {
         int doubled = this.elements.length * 2;
         // Grows to twice the length or to requiredCapacity, whichever is larger: length 4 needing
         // 5 becomes 8, needing 20 becomes 20.
         long[] grown = Arrays.copyOf(this.elements, requiredCapacity < doubled ? doubled : requiredCapacity);
         NullChecks.checkNotNullExpressionValue(grown, "copyOf(...)");
         this.elements = grown;
      }
   }

   @Override
   public final int size() {
      return this.size;
   }

   @Override
   public final Object build() {
      // Copies only the first size elements, so spare capacity never reaches the result.
      long[] copy = Arrays.copyOf(this.elements, this.size);
      NullChecks.checkNotNullExpressionValue(copy, "copyOf(...)");
      return new LongArrayValue(copy);
   }
}
