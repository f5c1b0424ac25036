/*
 * Key with no state: all instances are equal and share one hash taken from the class object.
 */
package app.core;

import java.util.Arrays;

public final class SingletonKey implements KeyMaterial {
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof SingletonKey;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{SingletonKey.class});
    }
}
