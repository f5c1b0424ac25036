/*
 * Base for comparable, serializable terms whose equality means compareExpr returns 0. Subclasses
 * supply the comparison, the hash and the plain and formatted text appenders.
 */
package app.core;

import java.io.Serializable;

public abstract class Term implements Comparable, Serializable {

    @Override
    public final boolean equals(Object obj) {
        // Non-Term objects, including null, are never equal.
        if (obj instanceof Term) {
            final Term that = (Term) obj;
            try {
                if (this.compareExpr(that) == 0) {
                    return true;
                }
            } catch (ClassCastException e) {
                // that cannot be compared with this
            }
        }

        return false;
    }

    public abstract int compareExpr(Term other);

    public abstract void appendPlain(StringBuilder buf);

    public abstract void appendFormatted(StringBuilder buf);

    @Override
    public abstract int hashCode();
}
