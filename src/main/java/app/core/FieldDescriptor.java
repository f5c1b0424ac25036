/*
 * Abstract description of a field with a name, default value, accessor and qualifier; toString
 * reports only the name and the default value.
 */
package app.core;

import app.core.l52;
import app.core.oe2;

public abstract class FieldDescriptor {
    public abstract oe2 accessor();

    public abstract Object defaultValue();

    public abstract String name();

    public abstract l52 qualifier();

    public final String toString() {
        return "The field " + name() + " (default value is " + defaultValue() + ")";
    }
}
