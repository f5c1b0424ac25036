/*
 * Protobuf-lite style message with a nested value and two string fields, whose default instance is
 * created and registered when the class loads. newMessage answers the runtime's per-method
 * requests: a new instance, a builder, message info, the default instance, a lazily created shared
 * parser, then a byte 1 and a null for the last two.
 */
package app.core;

public final class ProtoConfig extends BinderWrapper {
    private static final ProtoConfig DEFAULT_INSTANCE;
    private static volatile ProviderSettingsListener PARSER;
    private int bitField0_;
    private ProtoValue value_;
    private String widgetDescriptor_ = "";
    private String widgetLabel_ = "";

    static {
        ProtoConfig defaultInstance = new ProtoConfig();
        DEFAULT_INSTANCE = defaultInstance;
        BinderWrapper.registerDefaultInstance(ProtoConfig.class, defaultInstance);
    }

    @Override
    public final Object newMessage(int methodToInvoke) {
        // The argument is 1-based, so 0 or a value past the table's length throws
        // ArrayIndexOutOfBoundsException, and a mapped number outside 1 to 7 throws
        // UnsupportedOperationException.
        switch (ConfigMethodSwitch.VALUES[methodToInvoke - 1]) {
            case 1:
                return new ProtoConfig();
            case 2:
                return new MessageBuilder(DEFAULT_INSTANCE);
            case 3:
                {
                    Object[] objects = {"", "", "", ""};
                    ProtoConfig defaultInstance = DEFAULT_INSTANCE;
                    return new MessageInfo(defaultInstance, "", objects);
                }
            case 4:
                return DEFAULT_INSTANCE;
            case 5:
                {
                    ProviderSettingsListener parser = PARSER;
                    // Double-checked locking: the volatile field is read again under the class
                    // lock, so only one parser is created and stored.
                    if (parser == null) {
                        ProviderSettingsListener created;
                        synchronized (ProtoConfig.class) {
                            created = PARSER;
                            if (created == null) {
                                created = new ContentProviderHelper(9);
                                PARSER = created;
                            }
                        }
                        return created;
                    }
                    return parser;
                }
            case 6:
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
