package app.core;

import java.util.List;

/** Request tag with the SHA-256 key pins (base64) a host's leaf certificate must match; an empty list lets no key pass. */
public final class PinningTag {
    public final List<String> pins;

    public PinningTag(List<String> pins) {
        this.pins = pins;
    }
}
