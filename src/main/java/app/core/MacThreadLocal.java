/*
 * Gives each thread its own Mac, created lazily on first get from the template's algorithm name
 * and key, because a Mac carries per-computation state and can't be shared across threads.
 */
package app.core;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class MacThreadLocal extends ThreadLocal {
    public final MacKeyParams keyTemplate;

    public MacThreadLocal(MacKeyParams keyTemplate) {
        this.keyTemplate = keyTemplate;
    }

    @Override
    public final Object initialValue() {
        MacKeyParams params = this.keyTemplate;
        try {
            EngineFactory factory = EngineFactory.MAC;
            String str = (String) params.algorithm;
            Mac mac = (Mac) factory.provider.getInstance(str);
            mac.init((SecretKeySpec) params.keySpec);
            return mac;
        } catch (GeneralSecurityException e) {
            // Errors such as an unknown algorithm or a bad key surface from get as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
