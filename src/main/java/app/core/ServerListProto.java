/*
 * Message type holding four repeated lists, two of objects and two of longs, each starting as a
 * shared empty list. The static clear methods put the shared empty list back. The addAll methods
 * first swap a non-mutable list for a mutable copy with doubled capacity, then append through
 * ProtoUtil. dynamicMethod answers numbered requests for a new instance, a builder, field info,
 * the default instance, a lazily built parser and an initialization flag.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public final class ServerListProto extends BinderWrapper {
    /**
     * Volatile, so the double-checked creation in dynamicMethod publishes a fully built parser to
     * other threads.
     */
    private static volatile ProviderSettingsListener PARSER;
    private static final ServerListProto DEFAULT_INSTANCE = new ServerListProto();
    private ObjectItemList objectItems;
    /**
     * Both fields start out pointing at the same shared EMPTY list; the add methods copy any list
     * whose mutable flag is false before writing.
     */
    private ObjectItemList stringItems = objectItems = ObjectItemArrayList.EMPTY;
    private LongList longItems;
    private LongList doubleItems = longItems = LongItemArrayList.EMPTY;

    static {
        // Runs after DEFAULT_INSTANCE is assigned, because static initializers run in source
        // order.
        BinderWrapper.registerDefaultInstance(ServerListProto.class, DEFAULT_INSTANCE);
    }

    public static LiteMessageBuilderAlt newBuilder() {
        return (LiteMessageBuilderAlt) DEFAULT_INSTANCE.newBuilderInstance();
    }

    public static ServerListProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void clearLongItems(ServerListProto serverListProto) {
        // Swaps in the shared empty list instead of clearing in place, so this method leaves a
        // list returned earlier by a getter untouched.
        serverListProto.longItems = LongItemArrayList.EMPTY;
    }

    public static void addAllLongItems(ServerListProto serverListProto, ArrayList list) {
        LongList longList = serverListProto.longItems;
        if (!((ProtoList) longList).mutable) {
            // The new capacity is double the current size, for example 6 for 3 items; an empty
            // list gives 0.
            serverListProto.longItems = longList.mutableCopyWithCapacity(longList.size() << 1);
        }
        ProtoUtil.addAll(list, serverListProto.longItems);
    }

    public static void clearStringItems(ServerListProto serverListProto) {
        serverListProto.stringItems = ObjectItemArrayList.EMPTY;
    }

    public static void addAllStringItems(ServerListProto serverListProto, List list) {
        List items = serverListProto.stringItems;
        if (!((ProtoList) items).mutable) {
            int iSize = items.size() << 1;
            serverListProto.stringItems = ((ObjectItemArrayList) items).mutableCopyWithCapacity(iSize);
        }
        ProtoUtil.addAll(list, serverListProto.stringItems);
    }

    public static void clearDoubleItems(ServerListProto serverListProto) {
        serverListProto.doubleItems = LongItemArrayList.EMPTY;
    }

    public static void addAllDoubleItems(ServerListProto serverListProto, Iterable iterable) {
        LongList longList = serverListProto.doubleItems;
        if (!((ProtoList) longList).mutable) {
            serverListProto.doubleItems = longList.mutableCopyWithCapacity(longList.size() << 1);
        }
        ProtoUtil.addAll(iterable, serverListProto.doubleItems);
    }

    public static void clearObjectItems(ServerListProto serverListProto) {
        serverListProto.objectItems = ObjectItemArrayList.EMPTY;
    }

    public static void addAllObjectItems(ServerListProto serverListProto, Iterable iterable) {
        List items = serverListProto.objectItems;
        if (!((ProtoList) items).mutable) {
            int iSize = items.size() << 1;
            serverListProto.objectItems = ((ObjectItemArrayList) items).mutableCopyWithCapacity(iSize);
        }
        ProtoUtil.addAll(iterable, serverListProto.objectItems);
    }

    /**
     * Returns the field itself; after a later addAll makes a copy, the field may hold a different
     * object.
     */
    public final LongList getLongItemsList() {
        return this.longItems;
    }

    public final int getLongItemsCount() {
        return this.longItems.size();
    }

    public final List getStringItemsList() {
        return this.stringItems;
    }

    public final int getStringItemsCount() {
        return this.stringItems.size();
    }

    public final LongList getDoubleItemsList() {
        return this.doubleItems;
    }

    public final int getDoubleItemsCount() {
        return this.doubleItems.size();
    }

    public final List getObjectItemsList() {
        return this.objectItems;
    }

    public final int getObjectItemsCount() {
        return this.objectItems.size();
    }

    @Override
    public final Object dynamicMethod(int method) {
        // method is 1-based: MethodOrdinals.values[method - 1] picks the case, so a value of 0
        // indexes out of bounds.
        switch (MethodOrdinals.values[method - 1]) {
            case 1:
                return new ServerListProto();
            case 2:
                return new LiteMessageBuilderAlt(DEFAULT_INSTANCE);
            case 3:
                // Builds field info from the default instance and the element classes
                // ServerObjectField and ServerObject.
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ServerObjectField.class, "", ServerObject.class});
            case 4:
                return DEFAULT_INSTANCE;
            case 5:
                ProviderSettingsListener providerSettingsListener = PARSER;
                // Double-checked locking: the lock is taken only while PARSER is unset, and the
                // field is checked again inside it so only one parser is created.
                if (providerSettingsListener == null) {
                    synchronized (ServerListProto.class) {
                        providerSettingsListener = PARSER;
                        if (providerSettingsListener == null) {
                            providerSettingsListener = new MessageParser(9);
                            PARSER = providerSettingsListener;
                        }
                    }
                }
                return providerSettingsListener;
            case 6:
                // Returns 1 whatever the instance's contents; request 7 gives null, and any other
                // value throws UnsupportedOperationException.
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
