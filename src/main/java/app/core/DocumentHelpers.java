package app.core;

import com.dalrinia.vpn.handler.MmkvManager;
import com.google.gson.JsonElement;

import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Helpers of ApiHostsDocument: numbers in its JSON, and the highest version taken per signing key. */
public final class DocumentHelpers {
    private DocumentHelpers() {
    }

    public static Long longOrNull(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber() ? element.getAsLong() : null;
    }

    // The highest version taken from a key that is not revoked, or 0.
    public static long highestVersion(Map<String, Long> versions, Set<String> revoked) {
        long highest = 0;
        for (Map.Entry<String, Long> entry : versions.entrySet()) {
            if (!revoked.contains(entry.getKey())) {
                highest = Math.max(highest, entry.getValue());
            }
        }
        return highest;
    }

    // Versions per key id, stored as "kid=version,..." (Lambdas kind 14 writes them); without that
    // list, the single stored version counts for the key of the stored document.
    public static Map<String, Long> readVersions(String byKidKey, String versionKey, String documentKey) {
        Map<String, Long> versions = new LinkedHashMap<>();
        String byKid = MmkvManager.INSTANCE.decodeSettingsString(byKidKey);
        for (String part : byKid == null ? new String[0] : byKid.split(",")) {
            int eq = part.lastIndexOf('=');
            Long version = eq > 0 ? StringsKt.toLongOrNull(part.substring(eq + 1).trim()) : null;
            if (version != null) {
                versions.put(part.substring(0, eq).trim(), version);
            }
        }
        String single = MmkvManager.INSTANCE.decodeSettingsString(versionKey);
        HostsDocument current = ApiHostsDocument.currentDocument;
        if (versions.isEmpty() && single != null && current != null && MmkvManager.INSTANCE.decodeSettingsString(documentKey) != null) {
            Long version = StringsKt.toLongOrNull(single);
            if (version != null) {
                versions.put(current.kid, version);
            }
        }
        return versions;
    }
}
