/*
 * Provides one serializer accessor that returns the cached serializer held in BuildConfig.
 */
package app.core;

public final class SerializerCompanion {
    public final SerializerDescriptorBase serializer() {
        return BuildConfig.cachedSerializer;
    }
}
