/*
 * Immutable pair of a decoded Renderable and a flag saying whether it was sampled, with equals,
 * hashCode and toString based on both fields.
 */
package app.core;

public final class DecodeResult {
    public final Renderable image;
    public final boolean isSampled;

    public DecodeResult(Renderable image, boolean isSampled) {
        this.image = image;
        this.isSampled = isSampled;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DecodeResult)) {
            return false;
        }
        DecodeResult decodeResult = (DecodeResult) obj;
        return Intrinsics.areEqual(this.image, decodeResult.image) && this.isSampled == decodeResult.isSampled;
    }

    public final int hashCode() {
        // The hash is 31 times the image hash plus the flag's hash, which matches the fields
        // equals compares.
        return Boolean.hashCode(this.isSampled) + (this.image.hashCode() * 31);
    }

    public final String toString() {
        return "DecodeResult(image=" + this.image + ", isSampled=" + this.isSampled + ')';
    }
}
