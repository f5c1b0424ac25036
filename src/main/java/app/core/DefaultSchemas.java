/*
 * Holds one shared FieldSchema, built once when the class initializes, that pairs the STRING and
 * MESSAGE field types with the registry's default instance.
 */
package app.core;

public abstract class DefaultSchemas {
    public static final FieldSchema schema = new FieldSchema(FieldTypes.STRING, FieldTypes.MESSAGE, SchemaRegistry.getDefaultInstance());
}
