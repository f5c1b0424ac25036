/*
 * Gives subclasses value semantics by building a WrappedValue through createValue() and forwarding
 * equals, hashCode and toString to it. Each of the three final methods calls createValue() anew,
 * so results follow whatever state the subclass reads at that moment.
 */
package app.core;

/** Abstract value wrapper that delegates equals, hash, and string to the WrappedValue.*/
public abstract class AbstractValueWrapper {

    public AbstractValueWrapper() {}

    /**
     * The int argument is ignored, so this constructor behaves exactly like the no-argument one.
     */
    public AbstractValueWrapper(int unused) {}

    public abstract WrappedValue createValue();

    @Override
    public final boolean equals(Object obj) {

        // Same-instance comparison returns early without building two values.
        if (obj == this) {
            return true;
        }

        if (obj instanceof AbstractValueWrapper) {
            final AbstractValueWrapper other = (AbstractValueWrapper) obj;
            // Instances of different subclasses still compare equal when their created values are
            // equal.
            return this.createValue().equals(other.createValue());
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return this.createValue().hashCode();
    }

    @Override
    public final String toString() {
        return this.createValue().toString();
    }
}
