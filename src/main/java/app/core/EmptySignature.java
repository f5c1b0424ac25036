/*
 * A cache key that adds nothing to a digest, so hashing with it leaves the digest unchanged; EMPTY
 * is the single shared instance.
 */
package app.core;

import java.security.MessageDigest;

public final class EmptySignature implements CacheKey {
    public static final EmptySignature EMPTY = new EmptySignature();

    @Override
    public final void updateDigest(MessageDigest messageDigest) {
    }

    @Override
    public final String toString() {
        return "EmptySignature";
    }
}
