/*
 * Protocol-buffer style message with an int version and a nested Params field, built on
 * GeneratedMessageBase. One default instance, registered in the static block, backs parsing,
 * builders and the field table. dynamicMethod answers the base class's numbered requests by switch
 * index. The parser is created lazily the first time it is asked for.
 */
package app.core;

public final class ParamsMessage extends GeneratedMessageBase {

    private static final ParamsMessage DEFAULT_INSTANCE;

    public static final int PARAMS_FIELD_NUMBER = 2;

    private static volatile MessageParser PARSER = null;

    public static final int VERSION_FIELD_NUMBER = 1;
    private int version_;
    private Params params_;

    static {
        ParamsMessage defaultInstance = new ParamsMessage();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageBase.registerDefaultInstance(ParamsMessage.class, defaultInstance);
    }

    public static ParamsMessage parseFrom(ProtoBytes input, ExtensionLookup extensionRegistry) throws InvalidProtocolBufferException {
        return (ParamsMessage) GeneratedMessageBase.parseMessage(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static void clearVersion(ParamsMessage instance) {
        instance.version_ = 0;
    }

    public static void setParams(ParamsMessage instance, Params v) {
        // These getClass calls throw NullPointerException on a null message or value before any
        // field is written.
        instance.getClass();
        v.getClass();
        instance.params_ = v;
    }

    public static MessageBuilder newBuilder() {
        return (MessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke) {
        switch (LogHelper.toSwitchIndex(methodToInvoke)) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                // The field names are listed in field-number order so the base class can map them
                // to its schema.
                Object[] objects = {"version_", "params_"};
                return new RawMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ParamsMessage();
            case 4:
                return new MessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // Double-checked locking on the volatile PARSER field, so concurrent first
                // requests end up sharing one parser.
                MessageParser parser = PARSER;
                if (parser == null) {
                    synchronized (ParamsMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new MessageParserImpl();
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public final Params getParams() {
        Params result = this.params_;
        // An unset params_ reads as the Params default instance, so this getter does not return
        // null.
        if (result == null) {
            result = Params.getDefaultInstance();
        }
        return result;
    }

    public final int getVersion() {
        return this.version_;
    }
}
