/*
 * Builder subclass that is equal only to other EmptyPlaceholder objects the parent also deems
 * equal; cached is a static instance slot.
 */
package app.core;

public final class EmptyPlaceholder extends GlideRequestBuilder {
    public static EmptyPlaceholder cached;

    @Override // app.core.GlideRequestBuilder
    public final boolean equals(Object obj) {
        return (obj instanceof EmptyPlaceholder) && super.equals(obj);
    }
}
