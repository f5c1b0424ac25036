/*
 * Protobuf-lite style message describing a widget by name, label, enabled flag, slider value,
 * dropdown mode and dropdown items, with its default instance created and registered at class
 * load. newMessage dispatches the runtime's requests as ProtoConfig does, including a lazily built
 * parser guarded by double-checked locking. The getters read the fields directly.
 */
package app.core;

import java.util.List;

public final class ProtoRequest extends BinderWrapper {
    private static final ProtoRequest DEFAULT_INSTANCE;
    private static volatile ProviderSettingsListener PARSER;
    /**
     * Presence bits read by the has methods: 4 for dropdown mode, 8 for the label and 0x10 for
     * enabled.
     */
    private int bitField0_;
    private int dropdownMode_;
    private boolean enabled_;
    private double sliderValue_;
    private ProtoList dropdownItems_ = ArrayProtoList.EMPTY;
    private String widgetName_ = "";
    private String widgetLabel_ = "";

    static {
        ProtoRequest defaultInstance = new ProtoRequest();
        DEFAULT_INSTANCE = defaultInstance;
        BinderWrapper.registerDefaultInstance(ProtoRequest.class, defaultInstance);
    }

    @Override
    public final Object newMessage(int methodToInvoke) {
        // The index is methodToInvoke minus 1, so 0 throws ArrayIndexOutOfBoundsException; numbers
        // that are not mapped throw UnsupportedOperationException.
        switch (RequestMethodSwitch.VALUES[methodToInvoke - 1]) {
            case 1:
                return new ProtoRequest();
            case 2:
                return new MessageBuilder(DEFAULT_INSTANCE);
            case 3:
                {
                    // The descriptor array carries the mode enum verifier and this class alongside
                    // the field entries.
                    Object[] objects = {"", "", EnumVerifiers.MODE, "", ProtoRequest.class, "", "", "", ""};
                    ProtoRequest defaultInstance = DEFAULT_INSTANCE;
                    return new MessageInfo(defaultInstance, "", objects);
                }
            case 4:
                return DEFAULT_INSTANCE;
            case 5:
                {
                    ProviderSettingsListener parser = PARSER;
                    if (parser == null) {
                        ProviderSettingsListener created;
                        synchronized (ProtoRequest.class) {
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

    public final double getSliderValue() {
        return sliderValue_;
    }

    // Unknown mode numbers map to 1
    public final int getDropdownMode() {
        int mode = DropdownModes.forNumber(dropdownMode_);
        return mode == 0 ? 1 : mode;
    }

    public final String getWidgetName() {
        return widgetName_;
    }

    public final String getWidgetLabel() {
        return widgetLabel_;
    }

    /**
     * Returns the internal list itself, which starts out as the shared empty list.
     */
    public final List getDropdownItemsList() {
        return dropdownItems_;
    }

    public final boolean isEnabled() {
        return enabled_;
    }

    public final boolean hasWidgetLabel() {
        // A getter returns the field's initial value when its bit is clear, so these checks tell
        // an explicitly set default apart from an unset field.
        return (bitField0_ & 8) != 0;
    }

    public final boolean hasEnabled() {
        return (bitField0_ & 0x10) != 0;
    }

    public final boolean hasDropdownMode() {
        return (bitField0_ & 4) != 0;
    }
}
