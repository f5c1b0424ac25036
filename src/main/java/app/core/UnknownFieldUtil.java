/*
 * Parses protobuf fields that a message schema does not know and keeps them in the message's
 * unknown-field set. parseUnknownField splits the tag into field number and wire type, reads one
 * value and stores it under the rebuilt tag. A start-group tag recurses until an end-group tag,
 * which returns false to close the group.
 */
package app.core;

public final class UnknownFieldUtil {
   public static UnknownFieldSet ensureUnknownFields(Object message) {
      GeneratedMessageBase base = (GeneratedMessageBase)message;
      UnknownFieldSet unknownFields = base.unknownFields;
      // the shared default set must not be modified, so a fresh one is attached
      if (unknownFields == UnknownFieldSet.DEFAULT_INSTANCE) {
         unknownFields = UnknownFieldSet.newInstance();
         base.unknownFields = unknownFields;
      }

      return unknownFields;
   }

   public static boolean parseUnknownField(Object fields, FieldReader reader) {
      try {
         int tag = reader.tag;
         CodedInput input = (CodedInput)reader.input;
         // The low three bits are the wire type and the rest the field number; tag 42 gives field
         // 5 with wire type 2.
         int fieldNumber = tag >>> 3;
         int wireType = tag & 7;
         switch (wireType) {
            case 0: {
               reader.requireWireType(0);
               long value = input.readInt64();
               ((UnknownFieldSet)fields).storeField(fieldNumber << 3, value);
               return true;
            }
            case 1: {
               reader.requireWireType(1);
               long value = input.readFixed64();
               ((UnknownFieldSet)fields).storeField(fieldNumber << 3 | 1, value);
               return true;
            }
            case 2: {
               ByteString bytes = reader.readBytes();
               ((UnknownFieldSet)fields).storeField(fieldNumber << 3 | 2, bytes);
               return true;
            }
            case 3: {
               // start group: read nested fields until the matching end-group tag
               UnknownFieldSet group = UnknownFieldSet.newInstance();
               // For field 3 the group is stored under tag 27 and the expected end tag is 28.
               int tagPrefix = fieldNumber << 3;
               int endTag = tagPrefix | 4;
               // Each nested call returns true for a stored field and false on an end-group tag; a
               // field number of Integer.MAX_VALUE also stops the loop.
               while (reader.getFieldNumber() != Integer.MAX_VALUE && parseUnknownField(group, reader)) {
               }

               // Stopping on anything but this group's own end tag, such as another field's
               // end-group, fails parsing.
               if (endTag != reader.tag) {
                  throw new InvalidProtocolBufferException("Protocol message end-group tag did not match expected tag.");
               }

               // The group is frozen before being stored in its parent.
               group.isMutable = false;
               ((UnknownFieldSet)fields).storeField(tagPrefix | 3, group);
               return true;
            }
            case 4:
               // end group
               return false;
            case 5: {
               reader.requireWireType(5);
               int value = input.readFixed32();
               ((UnknownFieldSet)fields).storeField(fieldNumber << 3 | 5, value);
               return true;
            }
            default:
               throw InvalidProtocolBufferException.invalidWireType();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the original throwable leaves unchanged; the
      // RuntimeException return type only lets callers write throw.
      throw (T) thrown;
   }
}
