/*
 * A WorkRequestBase subclass that passes its id, work spec and tag set straight to the parent
 * constructor.
 */
package app.core;

import java.util.HashSet;
import java.util.UUID;

public final class WorkRequestSpec extends WorkRequestBase {
    public WorkRequestSpec(UUID uuid, WorkSpecInfo workSpec, HashSet hashSet) {
        super(uuid, workSpec, hashSet);
    }
}
