/*
 * Builder over a SettingsMessage: each setter calls copyOnWrite before setting one field on
 * instance, which must be a SettingsMessage or the cast throws.
 */
package app.core;

public final class SettingsWriter extends ProtoBuilder {
    public SettingsWriter(final BinderWrapper binderWrapper) {
        super(binderWrapper);
    }

    public final void writeLong(long j) {
        copyOnWrite();
        SettingsMessage.setLong((SettingsMessage) this.instance, j);
    }

    public final void writeText(String str) {
        copyOnWrite();
        SettingsMessage.setText((SettingsMessage) this.instance, str);
    }

    public final void writeLabel(String str) {
        copyOnWrite();
        SettingsMessage.setLabel((SettingsMessage) this.instance, str);
    }
}
