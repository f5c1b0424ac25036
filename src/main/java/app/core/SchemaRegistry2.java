/*
 * Builds and caches one ProtoSchema per message class, choosing its parts from the class kind and
 * the flags of its message info. schemaFor checks the cache first. On a miss it rejects classes
 * that are neither LiteMessage nor, when that class is present, the full message class. It then
 * reads the message info through infoFactory and picks a message-set schema when flag bit 2 is
 * set, otherwise a regular schema with lite or full handlers. The shared instance and the
 * concurrent map let any thread call schemaFor.
 */
package app.core;

import java.util.concurrent.ConcurrentHashMap;

public final class SchemaRegistry2 {
    public static final SchemaRegistry2 INSTANCE = new SchemaRegistry2();
    public final PinnedDns infoFactory = new PinnedDns(2);
    /**
     * Keyed by message class; no entry is removed in this class.
     */
    public final ConcurrentHashMap schemaCache = new ConcurrentHashMap();

    public final ProtoSchema schemaFor(Class messageType) {
        ArgChecks.checkNotNull(messageType, "messageType");
        ProtoSchema schema = (ProtoSchema) this.schemaCache.get(messageType);
        if (schema == null) {
            PinnedDns pinnedDns = this.infoFactory;
            Class fullMessageClass = SchemaUtils.fullMessageClass;
            // When fullMessageClass is null only the lite check applies, so any class passes on to
            // the message info lookup.
            if (!LiteMessage.class.isAssignableFrom(messageType)) {
                Class cls = SchemaUtils.fullMessageClass;
                if (cls != null && !cls.isAssignableFrom(messageType)) {
                    throw new IllegalArgumentException("Message classes must extend GeneratedMessageV3 or GeneratedMessageLite");
                }
            }
            RawMessageInfo messageInfo = ((MessageInfoSource) pinnedDns.factory).messageInfoFor(messageType);
            int flags = messageInfo.flags;
            BaseMessage defaultInstance = messageInfo.defaultInstance;
            // Flag bit 2 selects a message-set schema, built with the lite or the full
            // unknown-field and extension handlers.
            if ((flags & 2) == 2) {
                if (LiteMessage.class.isAssignableFrom(messageType)) {
                    schema = new MessageSetProtoSchema(SchemaUtils.liteUnknownFields, ExtensionHandlers.lite, defaultInstance);
                } else {
                    UnknownFieldHandler unknownFields = SchemaUtils.proto2UnknownFields;
                    ExtensionHandler extensions = ExtensionHandlers.full;
                    if (extensions == null) {
                        // The full extension handler can be null, and full messages that need it
                        // fail here with this error.
                        throw new IllegalStateException("Protobuf runtime is not correctly loaded.");
                    }
                    schema = new MessageSetProtoSchema(unknownFields, extensions, defaultInstance);
                }
            } else if (LiteMessage.class.isAssignableFrom(messageType)) {
                // Flag bit 1 decides whether the schema gets an extension handler; without it null
                // is passed.
                if ((messageInfo.flags & 1) == 1) {
                    schema = MessageProtoSchema.newSchema(messageInfo, InstanceFactories.lite, ListFieldHandlers.lite, SchemaUtils.liteUnknownFields, ExtensionHandlers.lite, MapFieldHandlers.lite);
                } else {
                    schema = MessageProtoSchema.newSchema(messageInfo, InstanceFactories.lite, ListFieldHandlers.lite, SchemaUtils.liteUnknownFields, null, MapFieldHandlers.lite);
                }
            } else if ((messageInfo.flags & 1) == 1) {
                InstanceFactory instanceFactory = InstanceFactories.full;
                ListFieldHandler listFieldHandler = ListFieldHandlers.full;
                UnknownFieldHandler unknownFields = SchemaUtils.proto2UnknownFields;
                ExtensionHandler extensions = ExtensionHandlers.full;
                if (extensions == null) {
                    throw new IllegalStateException("Protobuf runtime is not correctly loaded.");
                }
                schema = MessageProtoSchema.newSchema(messageInfo, instanceFactory, listFieldHandler, unknownFields, extensions, MapFieldHandlers.full);
            } else {
                // Full messages without bit 1 use proto3UnknownFields instead of
                // proto2UnknownFields.
                schema = MessageProtoSchema.newSchema(messageInfo, InstanceFactories.full, ListFieldHandlers.full, SchemaUtils.proto3UnknownFields, null, MapFieldHandlers.full);
            }
            // Two threads may build a schema for the same class at once; putIfAbsent keeps
            // whichever was stored first, and both callers return that one.
            ProtoSchema putIfAbsent = (ProtoSchema) this.schemaCache.putIfAbsent(messageType, schema);
            if (putIfAbsent != null) {
                return putIfAbsent;
            }
            return schema;
        }
        return schema;
    }
}
