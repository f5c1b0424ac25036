package app.core;

/** Why an api hosts document was refused; ApiHostsDocument.acceptDocument maps each to an event name by ordinal. */
public enum RejectReason2 {
    NO_KEYS, BAD_ENVELOPE, UNKNOWN_KID, REVOKED_KID, BAD_SIGNATURE, BAD_PURPOSE, OLD_VERSION, EXPIRED, BAD_PAYLOAD
}
