/*
 * Message type with a text field and a list of entries, whose shared default instance is
 * registered with its base class. dynamicMethod answers the base class's generic requests by
 * ordinal.
 */
package app.core;

public final class ServerConfigMessage extends BinderWrapper {
    private static final ServerConfigMessage DEFAULT_INSTANCE;
    private static volatile ProviderSettingsListener PARSER;
    private int bitField;
    private String text = "";
    private ProtoList entries = ProtoArrayList.EMPTY;

    static {
        // Created and registered once at class load, so DEFAULT_INSTANCE is set before any
        // dynamicMethod call.
        ServerConfigMessage serverConfigMessage = new ServerConfigMessage();
        DEFAULT_INSTANCE = serverConfigMessage;
        BinderWrapper.registerDefaultInstance(ServerConfigMessage.class, serverConfigMessage);
    }

    @Override
    public final Object dynamicMethod(final int constructType) {
        // constructType is 1-based: the entry at constructType - 1 in MethodOrdinals.values, not
        // constructType itself, picks the case, and unmatched entries throw
        // UnsupportedOperationException.
        switch (MethodOrdinals.values[constructType - 1]) {
            case 1:
                return new ServerConfigMessage();
            case 2:
                return new ServerConfigBuilder(DEFAULT_INSTANCE);
            case 3:
                return new SchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ProtoRequest.class});
            case 4:
                return DEFAULT_INSTANCE;
            case 5:
                // Double-checked locking on the volatile PARSER: the unlocked read serves the
                // common case, and the re-read inside the lock keeps two threads from both
                // creating a parser.
                ProviderSettingsListener providerSettingsListener = PARSER;
                if (providerSettingsListener == null) {
                    synchronized (ServerConfigMessage.class) {
                        providerSettingsListener = PARSER;
                        if (providerSettingsListener == null) {
                            providerSettingsListener = new ContentProviderHelper(9);
                            PARSER = providerSettingsListener;
                        }
                    }
                }
                return providerSettingsListener;
            case 6:
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public final String getText() {
        return this.text;
    }

    public final ProtoList getEntries() {
        return this.entries;
    }
}
