package app.core;

import java.util.List;

/** One api host of a signed hosts document: its name, public IPv4 addresses and SHA-256 pins (base64). */
public final class HostEntry {
    public final String host;
    public final List<String> ips;
    public final List<String> pins;

    public HostEntry(String host, List<String> ips, List<String> pins) {
        this.host = host;
        this.ips = ips;
        this.pins = pins;
    }

    @Override
    public final String toString() {
        return "HostEntry(host=" + host + ", ips=" + ips + ", pins=" + pins.size() + ")";
    }
}
