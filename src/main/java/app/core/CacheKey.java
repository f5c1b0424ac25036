/*
 * Value-style key that pairs a string with an extras map and compares and hashes both, so two
 * instances built from equal parts can stand in for each other as hash keys.
 */
package app.core;

import java.util.Map;

import app.core.nb4;
import app.core.ph1;

public final class CacheKey {

    public final String key;

    public final Map extras;

    public CacheKey(String str, Map map) {
        this.key = str;
        // Extras hold whatever nb4.C returns for the given map.
        this.extras = nb4.C(map);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) obj;
        String str = this.key;
        String str2 = other.key;
        // A null key equals only another null key; extras equality is then decided by ph1.c.
        if (str == null) {
            if (str2 != null) {
                return false;
            }
        } else if (!str.equals(str2)) {
            return false;
        }
        return ph1.c(this.extras, other.extras);
    }

    public final int hashCode() {
        String str = this.key;
        // Hash is 31 times the key's hash plus the extras hash; for example, key hash 1 and extras
        // hash 2 give 33.
        return this.extras.hashCode() + (str.hashCode() * 31);
    }

    public final String toString() {
        return "Key(key=" + this.key + ", extras=" + this.extras + ")";
    }
}
