/*
 * Holds seven boolean flags together with a presence bit field: each static setter stores its
 * value and ORs one distinct bit into bitField0_, from 1 for the first flag up to 64 for the
 * seventh, while the getters return only the stored value. A single default instance is created
 * and registered with BinderWrapper when the class loads, and newBuilder, getDefaultInstance and
 * dynamicMethod all work from it.
 */
package app.core;

public final class FlagsMessage extends BinderWrapper {
    private static final FlagsMessage DEFAULT_INSTANCE;
    private static volatile ProviderSettingsListener PARSER;
    /**
     * Presence bits: setting the first and third flags, even to false, gives 1 | 4 = 5; no code
     * here ever clears a bit.
     */
    private int bitField0_;
    private boolean fifthFlag_;
    private boolean firstFlag_;
    private boolean fourthFlag_;
    private boolean secondFlag_;
    private boolean seventhFlag_;
    private boolean sixthFlag_;
    private boolean thirdFlag_;

    static {
        // Runs once at class load, so DEFAULT_INSTANCE exists before any builder or dynamicMethod
        // call reads it.
        FlagsMessage defaultInstance = new FlagsMessage();
        DEFAULT_INSTANCE = defaultInstance;
        BinderWrapper.registerDefaultInstance(FlagsMessage.class, defaultInstance);
    }

    /**
     * Setters are static and take the message to change; calling one twice keeps its bit set and
     * the last value given.
     */
    public static void setSixthFlag(FlagsMessage flagsMessage, boolean z) {
        flagsMessage.bitField0_ |= 32;
        flagsMessage.sixthFlag_ = z;
    }

    public static void setFifthFlag(FlagsMessage flagsMessage, boolean z) {
        flagsMessage.bitField0_ |= 16;
        flagsMessage.fifthFlag_ = z;
    }

    public static void setThirdFlag(FlagsMessage flagsMessage, boolean z) {
        flagsMessage.bitField0_ |= 4;
        flagsMessage.thirdFlag_ = z;
    }

    public static void setSecondFlag(FlagsMessage flagsMessage, boolean z) {
        flagsMessage.bitField0_ |= 2;
        flagsMessage.secondFlag_ = z;
    }

    public static void setSeventhFlag(FlagsMessage flagsMessage, boolean z) {
        flagsMessage.bitField0_ |= 64;
        flagsMessage.seventhFlag_ = z;
    }

    public static void setFourthFlag(FlagsMessage flagsMessage, boolean z) {
        flagsMessage.bitField0_ |= 8;
        flagsMessage.fourthFlag_ = z;
    }

    public static void setFirstFlag(FlagsMessage flagsMessage, boolean z) {
        flagsMessage.bitField0_ |= 1;
        flagsMessage.firstFlag_ = z;
    }

    public static FlagsMessageBuilder newBuilder() {
        return (FlagsMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int i) {
        // i is 1-based: ordinals is read at i - 1 and the ordinal found picks the case, so an
        // ordinal outside 1 to 7 throws UnsupportedOperationException.
        switch (MethodIndex.ordinals[i - 1]) {
            case 1:
                return new FlagsMessage();
            case 2:
                return new FlagsMessageBuilder(DEFAULT_INSTANCE);
            case 3:
                Object[] objArr = new Object[]{"", "", "", "", "", "", "", ""};
                FlagsMessage defaultInstance = DEFAULT_INSTANCE;
                return new SchemaInfo(defaultInstance, "", objArr);
            case 4:
                return DEFAULT_INSTANCE;
            case 5:
                // The shared parser is created lazily with double-checked locking: the volatile
                // PARSER is read once without the lock and again inside it, so concurrent first
                // calls create only one ContentProviderHelper.
                ProviderSettingsListener providerSettingsListener = PARSER;
                if (providerSettingsListener == null) {
                    synchronized (FlagsMessage.class) {
                        providerSettingsListener = PARSER;
                        if (providerSettingsListener == null) {
                            providerSettingsListener = new ContentProviderHelper(9);
                            PARSER = providerSettingsListener;
                        }
                    }
                }
                return providerSettingsListener;
            case 6:
                return Byte.valueOf((byte) 1);
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public final boolean getFirstFlag() {
        return this.firstFlag_;
    }

    public final boolean getSecondFlag() {
        return this.secondFlag_;
    }

    public final boolean getThirdFlag() {
        return this.thirdFlag_;
    }

    public final boolean getFourthFlag() {
        return this.fourthFlag_;
    }

    public final boolean getFifthFlag() {
        return this.fifthFlag_;
    }

    public final boolean getSixthFlag() {
        return this.sixthFlag_;
    }

    public final boolean getSeventhFlag() {
        return this.seventhFlag_;
    }

    public static FlagsMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
