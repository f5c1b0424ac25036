/*
 * Hands out the shared CompanionSerializer instance on every call.
 */
package app.core;

public final class SerializerCompanion2 {
   public final SerializerDescriptorBase serializer() {
      return CompanionSerializer.INSTANCE;
   }
}
