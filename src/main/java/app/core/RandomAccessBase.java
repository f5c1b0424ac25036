/*
 * Abstract random-access primitive list base that passes false to its superclass.
 */
package app.core;

import java.util.RandomAccess;

public abstract class RandomAccessBase extends ProtoListBase implements RandomAccess, PrimitiveList {
    protected RandomAccessBase() {
        super(false);
    }
}
