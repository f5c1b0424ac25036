/*
 * Quota with no cap that tracks only the bytes used. Equality, hash and text form all depend on
 * that one number, and the no-argument constructor starts it at zero.
 */
package app.core;

public final class UnlimitedQuota extends LimitInfo {
    public final long usedBytes;

    public UnlimitedQuota() {
        this(0L);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UnlimitedQuota)) {
            return false;
        }
        return this.usedBytes == ((UnlimitedQuota) obj).usedBytes;
    }

    @Override
    public final int hashCode() {
        long j = this.usedBytes;
        // Folds the upper 32 bits into the lower ones, as Long.hashCode does. For example,
        // 4294967297 (2^32+1) gives 1 ^ 1 in the low bits, which is 0.
        return (int) (j ^ (j >>> 32));
    }

    @Override
    public final String toString() {
        return "Unlimited(usedBytes=" + this.usedBytes + ')';
    }

    public UnlimitedQuota(long usedBytes) {
        this.usedBytes = usedBytes;
    }
}
