/*
 * Decodes CBOR bytes into a value tree and gives subclasses a type code, an optional tag and a
 * checked downcast. decode copies the input, wraps it in an in-memory stream, reads one value
 * through Utils.readCborValue and closes the stream whether or not reading succeeds.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

public abstract class CborValue implements Comparable {
   /**
    * Shifts right five bits and masks with 7 to keep the top three bits; the mask also drops sign
    * extension, e.g. 0xA1 (-95) >> 5 is -3, and -3 & 7 is 5.
    */
   public static int majorType(byte initialByte) {
      return initialByte >> 5 & 7;
   }

   public static CborValue decode(byte... bytes) throws CborDecodingException {
      // Throws NullPointerException at once when bytes is null.
      bytes.getClass();
      byte[] copy = Arrays.copyOf(bytes, bytes.length);
      ByteArrayInputStream input = new ByteArrayInputStream(copy);
      CborInputStream stream = new CborInputStream(input);

      try {
         return Utils.readCborValue(stream);
      } finally {
         try {
            stream.close();
         } catch (IOException ignored) {
            // failures while closing the in-memory stream are ignored
         }
      }
   }

   public abstract int getType();

   public int getTag() {
      return 0;
   }

   public final CborValue expect(Class type) throws DecodeException {
      if (type.isInstance(this)) {
         return (CborValue)type.cast(this);
      } else {
         StringBuilder message = new StringBuilder("Expected a ");
         message.append(type.getName());
         message.append(" value, but got ");
         message.append(this.getClass().getName());
         throw new DecodeException(message.toString());
      }
   }
}
