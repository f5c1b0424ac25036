/*
 * Mutable builder over a Settings2 message kept in the inherited instance field. Each mutator
 * calls copyOnWrite() and then hands instance to the matching static Settings2 method, while the
 * readers getValue, getItems and getRevision query instance directly without copying. Nested
 * values arrive either as finished messages or as builders that are built at the moment they are
 * added. The order inside every mutator matters: instance is read only after copyOnWrite()
 * returns, so the change lands on whatever object that call leaves in the field.
 */
package app.core;

import android.os.Build;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

public final class SettingsBuilder extends ProtoBuilder {

    /**
     * The BinderWrapper goes unchanged to the ProtoBuilder constructor.
     */
    public SettingsBuilder(BinderWrapper binder2) {
        super(binder2);
    }

    public void setTitle(String str) {
        copyOnWrite();
        Settings2.setTitle((Settings2) this.instance, str);
    }

    public void setWidth(int i10) {
        copyOnWrite();
        Settings2.setWidth((Settings2) this.instance, i10);
    }

    public void setTimestamp(long j10) {
        copyOnWrite();
        Settings2.setTimestamp((Settings2) this.instance, j10);
    }

    public void setDuration(long j10) {
        copyOnWrite();
        Settings2.setDuration((Settings2) this.instance, j10);
    }

    public void setLabel(String str) {
        copyOnWrite();
        Settings2.setLabel((Settings2) this.instance, str);
    }

    public void setSize(long j10) {
        copyOnWrite();
        Settings2.setSize((Settings2) this.instance, j10);
    }

    public void clearOptions() {
        copyOnWrite();
        Settings2.clearOptions((Settings2) this.instance);
    }

    /**
     * Takes no argument: Settings2.setDeviceModel receives only the instance, so the stored value
     * is decided there.
     */
    public void setDeviceModel() {
        String str = Build.MODEL;
        copyOnWrite();
        Settings2.setDeviceModel((Settings2) this.instance);
    }

    public void setCount(int i10) {
        copyOnWrite();
        Settings2.setCount((Settings2) this.instance, i10);
    }

    public void setOffset(long j10) {
        copyOnWrite();
        Settings2.setOffset((Settings2) this.instance, j10);
    }

    public void setHost(String str) {
        copyOnWrite();
        Settings2.setHost((Settings2) this.instance, str);
    }

    public void clearItems() {
        copyOnWrite();
        Settings2.clearItems((Settings2) this.instance);
    }

    public void setPath(String str) {
        copyOnWrite();
        Settings2.setPath((Settings2) this.instance, str);
    }

    public void setSource(String str) {
        copyOnWrite();
        Settings2.setSource((Settings2) this.instance, str);
    }

    public void clearFlags() {
        copyOnWrite();
        Settings2.clearFlags((Settings2) this.instance);
    }

    public void clearPending() {
        copyOnWrite();
        Settings2.clearPending((Settings2) this.instance);
    }

    public void markComplete() {
        copyOnWrite();
        Settings2.markComplete((Settings2) this.instance);
    }

    public void setAlias(String str) {
        copyOnWrite();
        Settings2.setAlias((Settings2) this.instance, str);
    }

    public void setOwner(String str) {
        copyOnWrite();
        Settings2.setOwner((Settings2) this.instance, str);
    }

    public void resetState() {
        copyOnWrite();
        Settings2.resetState((Settings2) this.instance);
    }

    public void setTag(String str) {
        copyOnWrite();
        Settings2.setTag((Settings2) this.instance, str);
    }

    /**
     * Readers leave instance untouched, so they skip copyOnWrite().
     */
    public String getValue() {
        return ((Settings2) this.instance).getValue();
    }

    /**
     * Builds the EntryBuilder at call time and passes the Entry with i10; addEntryRaw makes the
     * same Settings2.addEntry call with an already built Entry.
     */
    public void addEntry(int i10, EntryBuilder entryBuilder) {
        copyOnWrite();
        Settings2.addEntry((Settings2) this.instance, i10, (Entry) entryBuilder.build());
    }

    public void addEntryRaw(int i10, Entry entry) {
        copyOnWrite();
        Settings2.addEntry((Settings2) this.instance, i10, entry);
    }

    /**
     * The FlagsMessage is passed as is, with no build step.
     */
    public void addItem(FlagsMessage flagsMessage) {
        copyOnWrite();
        Settings2.addItem((Settings2) this.instance, flagsMessage);
    }

    /**
     * Builds the EntryBuilder now and passes the Entry to Settings2.addRecord, with no index.
     */
    public void addRecord(EntryBuilder entryBuilder) {
        copyOnWrite();
        Settings2.addRecord((Settings2) this.instance, (Entry) entryBuilder.build());
    }

    /**
     * The PayloadBuilder is built at this call and the resulting Payload handed to
     * Settings2.setPayload.
     */
    public void setPayload(PayloadBuilder payloadBuilder) {
        copyOnWrite();
        Settings2.setPayload((Settings2) this.instance, (Payload) payloadBuilder.build());
    }

    public void setEnabled(boolean z10) {
        copyOnWrite();
        Settings2.setEnabled((Settings2) this.instance, z10);
    }

    public void setName(String str) {
        copyOnWrite();
        Settings2.setName((Settings2) this.instance, str);
    }

    /**
     * Returns an unmodifiable view: any change through it throws UnsupportedOperationException,
     * while reads follow the list Settings2.getItems returned.
     */
    public List getItems() {
        return Collections.unmodifiableList(((Settings2) this.instance).getItems());
    }

    public void setKind(int i10) {
        copyOnWrite();
        Settings2.setKind((Settings2) this.instance, i10);
    }

    public void setNote(String str) {
        copyOnWrite();
        Settings2.setNote((Settings2) this.instance, str);
    }

    public int getRevision() {
        return ((Settings2) this.instance).getRevision();
    }

    public void setLimit(long j10) {
        copyOnWrite();
        Settings2.setLimit((Settings2) this.instance, j10);
    }

    public void setLocale(String str) {
        copyOnWrite();
        Settings2.setLocale((Settings2) this.instance, str);
    }

    /**
     * The raw ArrayList goes straight to Settings2.setEntries; its element type is not checked
     * here.
     */
    public void setEntries(ArrayList arrayList) {
        copyOnWrite();
        Settings2.setEntries((Settings2) this.instance, arrayList);
    }

    public void setActive(boolean z10) {
        copyOnWrite();
        Settings2.setActive((Settings2) this.instance, z10);
    }

    public void setPriority(int i10) {
        copyOnWrite();
        Settings2.setPriority((Settings2) this.instance, i10);
    }

    public void setExpiry(long j10) {
        copyOnWrite();
        Settings2.setExpiry((Settings2) this.instance, j10);
    }

    public void setKey(String str) {
        copyOnWrite();
        Settings2.setKey((Settings2) this.instance, str);
    }

    public void clearCache() {
        copyOnWrite();
        Settings2.clearCache((Settings2) this.instance);
    }

    /**
     * Like every mutator, copyOnWrite() runs before instance is read, and any new setter needs the
     * same order.
     */
    public void setMode(int i10) {
        copyOnWrite();
        Settings2.setMode((Settings2) this.instance, i10);
    }
}
