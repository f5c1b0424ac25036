package app.core;

/** An emergency VPN entries document that passed every check. */
public final class AcceptResult extends HostsDocumentResult {
    public final EmergencyDoc doc;

    public AcceptResult(EmergencyDoc doc) {
        super(2);
        this.doc = doc;
    }

    @Override
    public final String toString() {
        return "Accept(doc=" + doc + ")";
    }
}
