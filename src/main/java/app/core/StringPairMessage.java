/*
 * Defines a message type with two string fields, first_ and second_, which both start empty, and
 * exposes its behavior through dynamicMethod. The static block registers one shared default
 * instance with GeneratedMessageBase. dynamicMethod maps its method code through
 * MessageMethodSwitchMap to create new instances, builders, message info, the default instance or
 * a lazily built parser.
 */
package app.core;

public final class StringPairMessage extends GeneratedMessageBase {
    private static volatile ProviderSettingsListener PARSER;
    private static final StringPairMessage DEFAULT_INSTANCE = new StringPairMessage();
    // Fields below are filled reflectively through the message info.
    private int bitField0_;
    private String first_ = "";
    private String second_ = "";

    static {
        GeneratedMessageBase.registerDefaultInstance(
                StringPairMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int method) {
        // method is 1-based, so method 1 reads CASES[0]. A case value with no branch here throws
        // UnsupportedOperationException.
        switch (MessageMethodSwitchMap.CASES[method - 1]) {
            case 1:
                return new StringPairMessage();
            case 2:
                return new ProtoMessageBuilder(
                        DEFAULT_INSTANCE);
            case 3: {
                Object[] objects = new Object[]{"", "", ""};
                return new MessageInfoData(DEFAULT_INSTANCE, "", objects);
            }
            case 4:
                return DEFAULT_INSTANCE;
            case 5: {
                // Double-checked locking on the volatile PARSER makes racing threads settle on a
                // single DefaultParser.
                ProviderSettingsListener parser = PARSER;
                if (parser == null) {
                    synchronized (StringPairMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultParser(9);
                            PARSER = parser;
                        }
                    }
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
