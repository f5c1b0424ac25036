package app.core;

import java.util.List;

/** A verified api hosts document: signing key id, version, expiry (epoch seconds), hosts and the key ids it revokes. */
public final class HostsDocument {
    public final String kid;
    public final long version;
    public final long expiresAt;
    public final List hosts;
    public final List revoked;

    public HostsDocument(String kid, long version, long expiresAt, List hosts, List revoked) {
        this.kid = kid;
        this.version = version;
        this.expiresAt = expiresAt;
        this.hosts = hosts;
        this.revoked = revoked;
    }
}
