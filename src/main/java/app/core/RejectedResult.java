package app.core;

/** An api hosts document that was refused, and why. */
public final class RejectedResult extends HostsDocumentResult {
    public final RejectReason2 reason;

    public RejectedResult(RejectReason2 reason) {
        super(1);
        this.reason = reason;
    }

    @Override
    public final String toString() {
        return "Rejected(reason=" + this.reason + ")";
    }
}
