/*
 * Abstract uz3 subtype implementing iw3, whose only constructor passes null to the superclass.
 */
package app.core;

import app.core.iw3;
import app.core.uz3;

public abstract class AbstractLayoutNode extends uz3 implements iw3 {
    public static final int DEFAULT_FLAGS = 0;

    protected AbstractLayoutNode() {
        super(null);
    }
}
