package app.core;

import java.util.List;

/** A verified emergency VPN entries document: signing key, version, expiry (epoch seconds) and its reserve entries. */
public final class EmergencyDoc {
    public final String kid;
    public final long version;
    public final long expires;
    public final List entries;

    public EmergencyDoc(String kid, long version, long expires, List entries) {
        this.kid = kid;
        this.version = version;
        this.expires = expires;
        this.entries = entries;
    }

    @Override
    public final String toString() {
        return "EmergencyDoc(kid=" + kid + ", version=" + version + ", expires=" + expires + ", entries=" + entries.size() + ")";
    }
}
