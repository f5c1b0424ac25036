package app.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Placeholder account names that are no person's name; the chat does not address the user by them. */
public final class ReservedNames {
    public static final List<String> reservedNames = Collections.unmodifiableList(Arrays.asList(
            "user", "guest", "admin", "administrator", "anonymous", "unknown", "android", "test", "null", "support"));

    private ReservedNames() {}
}
