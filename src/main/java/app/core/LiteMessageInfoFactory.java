/*
 * Produces message schema info by kind: kind 0 accepts LiteMessage subclasses and gets their info
 * by calling dynamicCall(3) on the class's default instance, while any other kind supports no
 * class. isSupported and createMessageInfo apply the same class test.
 */
package app.core;

public final class LiteMessageInfoFactory implements MessageInfoFactoryApi {
    /**
     * Shared instance of kind 0, the only kind that builds info.
     */
    public static final LiteMessageInfoFactory DEFAULT = new LiteMessageInfoFactory(0);
    public final int kind;

    public LiteMessageInfoFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean isSupported(Class clazz) {
        switch (kind) {
            case 0:
                return LiteMessage.class.isAssignableFrom(clazz);
            default:
                return false;
        }
    }

    @Override
    public final MessageSchemaInfo createMessageInfo(Class cls) {
        switch (kind) {
            case 0:
                if (LiteMessage.class.isAssignableFrom(cls)) {
                    try {
                        LiteMessage instance = LiteMessage.defaultInstanceOf(cls.asSubclass(LiteMessage.class));
                        // Any failure to get or call the default instance is rethrown as
                        // RuntimeException naming the class.
                        return (MessageSchemaInfo) instance.dynamicCall(3);
                    } catch (Exception e) {
                        throw new RuntimeException("Unable to get message info for " + cls.getName(), e);
                    }
                }
                throw new IllegalArgumentException("Unsupported message type: ".concat(cls.getName()));
            default:
                // Other kinds report false from isSupported, so callers that check first never get
                // here.
                throw new IllegalStateException("This should never be called.");
        }
    }
}
