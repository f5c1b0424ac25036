/*
 * Loads signed API host documents, verifies them against a set of configured public keys, and
 * keeps the accepted one in memory and in the MmkvManager settings store. Envelopes enter through
 * acceptDocument, either directly or through applyPolicyJson. parseAndVerify checks the envelope,
 * key id, revocation, signature, purpose, expiry, version and host entries in that order.
 * acceptDocument then persists the envelope, per-kid versions, revoked kids and source. restore
 * runs once through ensureLoaded and re-verifies the stored envelope, and getHosts and findHost
 * read that in-memory copy, hiding it once expired. The static fields are shared state, and
 * ensureLoaded and acceptDocument both synchronize on the instance.
 */
package app.core;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import android.util.Log;

import com.dalrinia.vpn.handler.MmkvManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

import okio.ByteString;

public final class ApiHostsDocument {

    /**
     * Singleton that the instance methods ensureLoaded, findHost and acceptDocument run on, and
     * that applyPolicyJson forwards to.
     */
    public static final ApiHostsDocument INSTANCE = new ApiHostsDocument();
    /**
     * Receives every event that logEvent does not suppress as a duplicate.
     */
    public static volatile CriticalReporter analytics = new CriticalReporter(1);
    /**
     * Null until loadPublicKeys first completes; afterwards it holds the kid-to-PublicKey map,
     * even when that map is empty, for the rest of the process.
     */
    public static volatile Object cachedKeys = null;
    /**
     * Last verified document. It is null when nothing is stored or when the stored envelope fails
     * verification in restore.
     */
    public static volatile HostsDocument currentDocument = null;
    /**
     * Source label of the accepted document, such as "policy" from applyPolicyJson.
     */
    public static volatile String currentSource = null;
    /**
     * Insertion-ordered event keys that logEvent bounds to 64 entries; access is guarded by
     * synchronizing on this set.
     */
    public static final LinkedHashSet recentEvents = new LinkedHashSet();
    /**
     * Set at the very start of restore, so ensureLoaded starts restore at most once even if
     * restore later throws.
     */
    public static volatile boolean initialized;

    /**
     * Builds a kid-to-key map from a comma-separated list of "kid=base64" entries and caches the
     * result in cachedKeys. Bad entries are skipped one at a time, so a single malformed key never
     * empties the whole map.
     */
    public static Map loadPublicKeys() {
        try {
            Object status = cachedKeys;
            if (status == null) {
                // A blank key list yields an empty map, which parseAndVerify, applyPolicyJson and
                // acceptDocument all treat as "verify nothing".
                if (StringsKt.isBlank("")) {
                    status = MapsKt.emptyMap();
                } else {
                    KeyFactory keyFactory = KeyFactory.getInstance("");
                    Map parsedKeys = new LinkedHashMap();
                    // Each entry such as "k1=<base64>" is cut at its first '=' into a kid and
                    // base64 DER key bytes.
                    for (String parts : (List<String>) StringsKt.split("", new char[]{','}, false, 0)) {
                        // substringBefore returns the empty fallback when there is no '=', so such
                        // an entry ends up skipped by the length check below.
                        String parts2 = StringsKt.trim((CharSequence) StringsKt.substringBefore(parts, '=', "")).toString();
                        String parts3 = StringsKt.trim((CharSequence) StringsKt.substringAfter(parts, '=', "")).toString();
                        if (parts2.length() == 0 || parts3.length() == 0) {
                            continue;
                        }
                        ByteString empty = ByteString.EMPTY;
                        // decodeBase64 returns null for text that is not valid base64, and that
                        // entry is dropped.
                        ByteString der = ByteString.decodeBase64(parts3);
                        if (der != null) {
                            byte[] array = der.toByteArray();
                            try {
                                // A key spec the KeyFactory refuses is ignored; a repeated kid
                                // overwrites the earlier key.
                                parsedKeys.put(parts2, keyFactory.generatePublic(new X509EncodedKeySpec(array)));
                            } catch (Exception unused) {
                            }
                        }
                    }
                    status = parsedKeys;
                }
                // Caching even an empty map means the key list is parsed only once.
                cachedKeys = status;
            }
            return (Map) status;
        } catch (Throwable thrown) {
            // Any failure, checked or not, propagates unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns a RejectedResult carrying the first failed check, or an OkResult. The signature is
     * verified over the decoded payload bytes before they are parsed as JSON, so unsigned content
     * is never interpreted. A now of 0 or less skips the expiry check. highestVersions and revoked
     * only feed the version floor and the revocation checks.
     */
    public static HostsDocumentResult parseAndVerify(String envelope, Map keys, Set revoked, Map highestVersions, long now) {
        Intrinsics.checkNotNullParameter(envelope, "envelope");
        // With no keys nothing can be verified, so this is rejected before any parsing.
        if (keys.isEmpty()) {
            return new RejectedResult(RejectReason2.NO_KEYS);
        }
        JsonObject root;
        try {
            // Text that is not JSON, or JSON that is not an object, makes getAsJsonObject or the
            // parser throw, which maps to BAD_ENVELOPE.
            root = JsonParser.parseString(envelope).getAsJsonObject();
        } catch (Exception e) {
            return new RejectedResult(RejectReason2.BAD_ENVELOPE);
        }
        Intrinsics.checkNotNull(root);
        // getStringField yields null for a missing, non-string or blank field.
        String kid = getStringField(root, "");
        if (kid == null) {
            return new RejectedResult(RejectReason2.BAD_ENVELOPE);
        }
        String payloadText = getStringField(root, "payload");
        if (payloadText == null) {
            return new RejectedResult(RejectReason2.BAD_ENVELOPE);
        }
        String signatureText = getStringField(root, "");
        // A missing signature, or one that is not valid base64, falls through to BAD_ENVELOPE at
        // the end of the method.
        if (signatureText != null) {
            ByteString empty = ByteString.EMPTY;
            ByteString decodedSignature = ByteString.decodeBase64(signatureText);
            if (decodedSignature != null) {
                byte[] signature = decodedSignature.toByteArray();
                ByteString decodedPayload = ByteString.decodeBase64(payloadText);
                if (decodedPayload != null) {
                    byte[] payloadBytes = decodedPayload.toByteArray();
                    PublicKey key = (PublicKey) keys.get(kid);
                    // An unknown kid is reported before revocation is checked, so a revoked kid
                    // that is also unknown reads as UNKNOWN_KID.
                    if (key == null) {
                        return new RejectedResult(RejectReason2.UNKNOWN_KID);
                    }
                    if (revoked.contains(kid)) {
                        return new RejectedResult(RejectReason2.REVOKED_KID);
                    }
                    // verifySignature also returns false when verification throws, so any
                    // verification error ends as BAD_SIGNATURE.
                    if (!verifySignature(key, payloadBytes, signature)) {
                        return new RejectedResult(RejectReason2.BAD_SIGNATURE);
                    }
                    JsonObject body;
                    try {
                        // Only bytes whose signature has already checked out are decoded as UTF-8
                        // and parsed.
                        body = JsonParser.parseString(new String(payloadBytes, Charsets.UTF_8)).getAsJsonObject();
                    } catch (Exception e) {
                        return new RejectedResult(RejectReason2.BAD_PAYLOAD);
                    }
                    Intrinsics.checkNotNull(body);
                    // purpose must match this exact string; a missing or different value is
                    // BAD_PURPOSE.
                    if (!Intrinsics.areEqual(getStringField(body, "purpose"), "asmo-api-hosts")) {
                        return new RejectedResult(RejectReason2.BAD_PURPOSE);
                    }
                    // When DocumentHelpers.longOrNull gives null, control falls through to the
                    // BAD_PAYLOAD return after this block.
                    Long versionValue = DocumentHelpers.longOrNull(body.get(""));
                    if (versionValue != null) {
                        long version = versionValue;
                        JsonElement expiresElement = body.get("expires");
                        Long expiresValue;
                        if (expiresElement != null) {
                            // expires must be a JSON number; a quoted number counts as absent, and
                            // an absent expires ends as BAD_PAYLOAD.
                            if (!expiresElement.isJsonPrimitive() || !expiresElement.getAsJsonPrimitive().isNumber()) {
                                expiresElement = null;
                            }
                            if (expiresElement != null) {
                                expiresValue = expiresElement.getAsLong();
                            } else {
                                expiresValue = null;
                            }
                        } else {
                            expiresValue = null;
                        }
                        if (expiresValue != null) {
                            long expiresAt = expiresValue;
                            // For example, now 1000 with expires 1000 is EXPIRED, while now 0, as
                            // restore passes, never is.
                            if (now > 0L && now >= expiresAt) {
                                return new RejectedResult(RejectReason2.EXPIRED);
                            }
                            // Key ids this document declares as revoked
                            Iterable revokeValues = (Iterable) getStringList(body, "revoke");
                            ArrayList revokeList = new ArrayList();
                            for (Object value : revokeValues) {
                                String revokedKid = (String) value;
                                if (kid.equals("") && !Intrinsics.areEqual(revokedKid, kid)) {
                                    revokeList.add(value);
                                }
                            }
                            // Only a strictly lower version is rejected here, and the floor is
                            // computed with this document's own revocations already counted. An
                            // equal version passes and is judged later by acceptDocument.
                            if (version < DocumentHelpers.highestVersion(highestVersions, SetsKt.plus(revoked, revokeList))) {
                                return new RejectedResult(RejectReason2.OLD_VERSION);
                            }
                            // A missing or non-array hosts value ends as BAD_PAYLOAD, but an empty
                            // array is accepted and yields a document with no hosts.
                            JsonElement hostsElement = body.get("hosts");
                            if (hostsElement != null) {
                                if (!hostsElement.isJsonArray()) {
                                    hostsElement = null;
                                }
                                if (hostsElement != null) {
                                    Iterable hostArray = hostsElement.getAsJsonArray();
                                    if (hostArray != null) {
                                        ArrayList entries = new ArrayList();
                                        // Each element becomes a HostEntry or null; null entries
                                        // are dropped without rejecting the document.
                                        for (JsonElement hostElement : (Iterable<JsonElement>) hostArray) {
                                            if (!hostElement.isJsonObject()) {
                                                hostElement = null;
                                            }
                                            HostEntry entry;
                                            if (hostElement != null) {
                                                JsonObject hostObject = hostElement.getAsJsonObject();
                                                if (hostObject != null) {
                                                    String hostValue = getStringField(hostObject, "host");
                                                    if (hostValue != null) {
                                                        String trimmedHost = StringsKt.trim((CharSequence) hostValue).toString();
                                                        if (trimmedHost != null) {
                                                            // Lowercasing with Locale.ROOT keeps host
                                                            // comparisons independent of the device locale.
                                                            String normalized = trimmedHost.toLowerCase(Locale.ROOT);
                                                            Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
                                                            int length = normalized.length();
                                                            // A usable host name has a dot, no port, is not purely
                                                            // numeric and every label is 1..63 letters, digits or
                                                            // inner hyphens; anything else is dropped.
                                                            validHost: {
                                                                // The length must be 4 to 253, so "a.bc" passes this
                                                                // gate and "a.b" does not. Rejecting ':' also keeps
                                                                // out ports and IPv6 literals.
                                                                if (4 <= length && length < 254 && StringsKt.contains(normalized, '.', false)
                                                                        && !StringsKt.contains(normalized, ':', false)) {
                                                                    scanChars: for (int i = 0; i < normalized.length(); i++) {
                                                                        char ch = normalized.charAt(i);
                                                                        if (!Character.isDigit(ch) && ch != '.') {
                                                                            Iterable labels = (Iterable) StringsKt.split(normalized,
                                                                                    new char[]{}, false, 0);
                                                                            if (labels instanceof Collection
                                                                                    && ((Collection) labels).isEmpty()) {
                                                                                break validHost;
                                                                            }
                                                                            // A label that passes every test continues with the
                                                                            // next label. Character.isLetterOrDigit also accepts
                                                                            // non-ASCII letters and digits.
                                                                            nextLabel: for (String label : (Iterable<String>) labels) {
                                                                                int labelLength = label.length();
                                                                                if (1 <= labelLength && labelLength < 64) {
                                                                                    if (label.length() == 0) {
                                                                                        throw new NoSuchElementException("Char sequence is empty.");
                                                                                    }
                                                                                    if (label.charAt(0) != '-' && StringsKt.last(label) != '-') {
                                                                                        int j = 0;
                                                                                        while (true) {
                                                                                            if (j >= label.length()) {
                                                                                                continue nextLabel;
                                                                                            }
                                                                                            char labelChar = label.charAt(j);
                                                                                            if (!Character.isLetterOrDigit(labelChar)
                                                                                                    && labelChar != '-') {
                                                                                                break;
                                                                                            }
                                                                                            j++;
                                                                                        }
                                                                                    }
                                                                                }
                                                                                // Any failed label leaves the scan and falls through
                                                                                // to the nulling step below.
                                                                                break scanChars;
                                                                            }
                                                                            // Every label passed, so the whole block is left and
                                                                            // the normalized name is kept.
                                                                            break validHost;
                                                                        }
                                                                    }
                                                                }
                                                                // Reached when the length, dot, colon or label tests
                                                                // fail, which drops the host.
                                                                normalized = null;
                                                            }
                                                            if (normalized != null) {
                                                                Iterable pinValues = (Iterable) getStringList(hostObject, "");
                                                                ArrayList strippedPins = new ArrayList(CollectionsKt.collectionSizeOrDefault(pinValues, 10));
                                                                for (String pin : (Iterable<String>) pinValues) {
                                                                    // For example, "sha256/abc=" becomes "abc=". The
                                                                    // stored pins are these stripped base64 strings.
                                                                    strippedPins.add(StringsKt.removePrefix(pin, "sha256/"));
                                                                }
                                                                // Pins must decode to a 32-byte SHA-256 digest
                                                                ArrayList pins = new ArrayList();
                                                                for (Object pinValue : strippedPins) {
                                                                    String pin = (String) pinValue;
                                                                    ByteString emptyPin = ByteString.EMPTY;
                                                                    ByteString decodedPin = ByteString.decodeBase64(pin);
                                                                    // A 32-byte digest is 44 base64 characters with one
                                                                    // '=' pad. Text that does not decode, or decodes to
                                                                    // another size, is discarded.
                                                                    if (decodedPin != null && decodedPin.size() == 32) {
                                                                        pins.add(pinValue);
                                                                    }
                                                                }
                                                                // A host with no valid pin is dropped entirely,
                                                                // while an empty address list is allowed.
                                                                if (!pins.isEmpty()) {
                                                                    Iterable ipValues = (Iterable) getStringList(hostObject,
                                                                            "");
                                                                    ArrayList ips = new ArrayList();
                                                                    for (Object ipValue : ipValues) {
                                                                        // Addresses that are not public IPv4 literals are
                                                                        // removed silently and do not reject the host.
                                                                        if (isPublicIpv4((String) ipValue)) {
                                                                            ips.add(ipValue);
                                                                        }
                                                                    }
                                                                    entry = new HostEntry(normalized, ips, pins);
                                                                } else {
                                                                    entry = null;
                                                                }
                                                            } else {
                                                                entry = null;
                                                            }
                                                        } else {
                                                            entry = null;
                                                        }
                                                    } else {
                                                        entry = null;
                                                    }
                                                } else {
                                                    entry = null;
                                                }
                                            } else {
                                                entry = null;
                                            }
                                            if (entry != null) {
                                                entries.add(entry);
                                            }
                                        }
                                        // The first entry for each host name is kept and later
                                        // duplicates are ignored.
                                        HashSet seenHosts = new HashSet();
                                        ArrayList uniqueEntries = new ArrayList();
                                        for (Object value : entries) {
                                            String hostKey = ((HostEntry) value).host.toLowerCase(Locale.ROOT);
                                            Intrinsics.checkNotNullExpressionValue(hostKey, "toLowerCase(...)");
                                            if (seenHosts.add(hostKey)) {
                                                uniqueEntries.add(value);
                                            }
                                        }
                                        // At most 8 entries survive. With 10 unique valid hosts,
                                        // the first 8 in document order are kept.
                                        List limited = CollectionsKt.take(uniqueEntries, 8);
                                        // expiresAt is compared with now in the same units;
                                        // acceptDocument and getHosts use epoch seconds.
                                        return new OkResult(new HostsDocument(kid, version, expiresAt, limited, revokeList));
                                    }
                                }
                            }
                            return new RejectedResult(RejectReason2.BAD_PAYLOAD);
                        }
                        return new RejectedResult(RejectReason2.BAD_PAYLOAD);
                    }
                    return new RejectedResult(RejectReason2.BAD_PAYLOAD);
                }
                return new RejectedResult(RejectReason2.BAD_ENVELOPE);
            }
        }
        return new RejectedResult(RejectReason2.BAD_ENVELOPE);
    }

    /**
     * Calls ensureLoaded first, so the first read triggers restore. Because restore verifies with
     * now 0, this wall-clock check in seconds is what hides a restored document after it expires.
     */
    public static List getHosts(ApiHostsDocument document) {
        long now = System.currentTimeMillis() / 1000;
        EmptyList empty = EmptyList.INSTANCE;
        document.ensureLoaded();
        HostsDocument current = currentDocument;
        if (current == null || now >= current.expiresAt) {
            return empty;
        }
        return current.hosts;
    }

    // Accepts only public IPv4 literals; unspecified, private, loopback, shared,
    // link-local, multicast and reserved ranges are rejected.
    public static boolean isPublicIpv4(String address) {
        Intrinsics.checkNotNullParameter(address, "");
        // Exactly four parts are required; a list of any other length is rejected.
        List parts = StringsKt.split(StringsKt.trim((CharSequence) address).toString(), new char[]{}, false, 0);
        if (parts.size() == 4) {
            Iterable partValues = (Iterable) parts;
            ArrayList octets = new ArrayList(CollectionsKt.collectionSizeOrDefault(partValues, 10));
            for (String part : (Iterable<String>) partValues) {
                Number number = StringsKt.toIntOrNull(part);
                if (number != null) {
                    int value = number.intValue();
                    // The part must equal the canonical text of its value, so "010", "+1" and
                    // anything over 255 are rejected. For example, "010" parses to 10, and "10"
                    // differs from "010".
                    if (value < 0 || value >= 256 || !part.equals(String.valueOf(value))) {
                        number = null;
                    }
                    if (number != null) {
                        octets.add(number);
                        continue;
                    }
                }
                return false;
            }
            if (((Number) octets.get(0)).intValue() != 0 && ((Number) octets.get(0)).intValue() != 10
                    && ((Number) octets.get(0)).intValue() != 127 && ((Number) octets.get(0)).intValue() < 224) {
                if (((Number) octets.get(0)).intValue() == 100) {
                    int second = ((Number) octets.get(1)).intValue();
                    if (64 <= second && second < 128) {
                        return false;
                    }
                }
                if (((Number) octets.get(0)).intValue() == 169 && ((Number) octets.get(1)).intValue() == 254) {
                    return false;
                }
                if (((Number) octets.get(0)).intValue() == 172) {
                    int second = ((Number) octets.get(1)).intValue();
                    if (16 <= second && second < 32) {
                        return false;
                    }
                }
                return ((Number) octets.get(0)).intValue() != 192 || ((Number) octets.get(1)).intValue() != 168;
            }
        }
        return false;
    }

    /**
     * Re-verifies the stored envelope using the persisted revoked kids, an empty version map and
     * now 0. So neither a version floor nor expiry applies here, and a failed check simply leaves
     * currentDocument null. currentSource is read whenever an envelope is stored, even if that
     * envelope then fails.
     */
    public static void restore() {
        initialized = true;
        Map keys = loadPublicKeys();
        if (!keys.isEmpty()) {
            String decodeSettingsString = MmkvManager.INSTANCE.decodeSettingsString("api_hosts_doc");
            if (decodeSettingsString != null) {
                HostsDocumentResult result = parseAndVerify(decodeSettingsString, keys, loadRevokedKids(), MapsKt.emptyMap(), 0L);
                boolean z = result instanceof OkResult;
                OkResult okResult = null;
                if (z) {
                    okResult = (OkResult) result;
                }
                currentDocument = okResult != null ? okResult.doc : null;
                currentSource = MmkvManager.INSTANCE.decodeSettingsString("api_hosts_source");
            }
        }
    }

    /**
     * Reads the persisted comma-separated kids, trims each and drops blanks; for example, " a, ,b"
     * gives {a, b}. A missing setting gives an empty set.
     */
    public static Set loadRevokedKids() {
        String decodeSettingsString = MmkvManager.INSTANCE.decodeSettingsString("api_hosts_revoked");
        String string = decodeSettingsString == null || decodeSettingsString.length() == 0 ? "" : decodeSettingsString;
        Iterable<Object> parts = (Iterable) StringsKt.split(string, new char[]{','}, false, 0);
        Collection trimmed = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
        for (Object part : parts) {
            trimmed.add(StringsKt.trim((CharSequence) (String) part).toString());
        }
        Iterable<Object> trimmedParts = (List) trimmed;
        Collection nonEmpty = new ArrayList();
        for (Object kid : trimmedParts) {
            if (((String) kid).length() > 0) {
                nonEmpty.add(kid);
            }
        }
        return CollectionsKt.toSet((List) nonEmpty);
    }

    /**
     * Takes the "apiHosts" member of a policy object. An object is re-serialized to text and a
     * string is used as is; parse failures and other types are ignored. Re-serializing cannot
     * alter the signed bytes, because the payload is carried as a base64 string.
     */
    public static void applyPolicyJson(String policyJson) {
        if (!StringsKt.isBlank(policyJson) && !loadPublicKeys().isEmpty()) {
            JsonElement apiHosts = null;
            try {
                apiHosts = JsonParser.parseString(policyJson).getAsJsonObject().get("apiHosts");
            } catch (Exception e) {
            }
            if (apiHosts != null) {
                String envelope = null;
                if (apiHosts.isJsonObject()) {
                    envelope = apiHosts.toString();
                } else if (apiHosts.isJsonPrimitive() && apiHosts.getAsJsonPrimitive().isString()) {
                    envelope = apiHosts.getAsString();
                }
                if (envelope != null) {
                    INSTANCE.acceptDocument(envelope, "policy");
                }
            }
        }
    }

    /**
     * Builds a key such as "policy|expired|<hash>" from the source, the event and the envelope's
     * hashCode. An event is reported only when that key is not already among the remembered ones.
     * The report runs outside the lock.
     */
    public static void logEvent(String source, Map details, String event, String envelope) {
        String eventKey = source + "|" + event + "|" + envelope.hashCode();
        LinkedHashSet events = recentEvents;
        synchronized (events) {
            // A key that is already present is neither reported nor moved to the end, so it
            // expires after 64 newer keys.
            if (!events.add(eventKey)) {
                return;
            }
            // Only the 64 most recent event keys are remembered
            if (events.size() > 64) {
                // LinkedHashSet iterates in insertion order, so the first element is the oldest
                // key.
                events.remove(CollectionsKt.first(events));
            }
        }
        analytics.report("api_hosts_doc", event, source, details);
    }

    /**
     * Returns the value untrimmed, or null when the member is missing, not a JSON string or blank;
     * numbers are not coerced.
     */
    public static String getStringField(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element != null) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                element = null;
            }
            if (element != null) {
                String value = element.getAsString();
                if (value != null && !StringsKt.isBlank(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Keeps only string elements, trimmed and non-empty; for example, ["a", " b ", 3, ""] gives
     * [a, b]. A missing or non-array member gives an empty list.
     */
    public static List getStringList(JsonObject object, String name) {
        JsonElement element = object.get(name);
        ArrayList list = null;
        if (element != null) {
            if (!element.isJsonArray()) {
                element = null;
            }
            if (element != null) {
                Iterable array = element.getAsJsonArray();
                if (array != null) {
                    ArrayList values = new ArrayList();
                    for (JsonElement item : (Iterable<JsonElement>) array) {
                        if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                            item = null;
                        }
                        String asString;
                        String trimmed;
                        if (item != null && (asString = item.getAsString()) != null) {
                            trimmed = StringsKt.trim((CharSequence) asString).toString();
                        } else {
                            trimmed = null;
                        }
                        if (trimmed != null) {
                            values.add(trimmed);
                        }
                    }
                    list = new ArrayList();
                    for (Object value : values) {
                        if (((String) value).length() > 0) {
                            list.add(value);
                        }
                    }
                }
            }
        }
        if (list == null) {
            return EmptyList.INSTANCE;
        }
        return list;
    }

    /**
     * Any exception, from an unavailable algorithm, an unsuitable key or a malformed signature,
     * yields false instead of propagating.
     */
    public static boolean verifySignature(PublicKey key, byte[] payloadBytes, byte[] signature) {
        try {
            Signature sig = Signature.getInstance("");
            sig.initVerify(key);
            sig.update(payloadBytes);
            return sig.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * initialized is volatile, so the unlocked first check is enough once it is true. The second
     * check under the lock stops two threads from both running restore, and acceptDocument shares
     * the same monitor.
     */
    public final void ensureLoaded() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    restore();
                }
            }
        }
    }

    /**
     * Matches host names ignoring case and returns the first match. It returns null when there is
     * no document, the document has expired or no host matches.
     */
    public final HostEntry findHost(String host) {
        Intrinsics.checkNotNullParameter(host, "host");
        for (Object entry : getHosts(this)) {
            if (((HostEntry) entry).host.equalsIgnoreCase(host)) {
                return (HostEntry) entry;
            }
        }
        return null;
    }

    /**
     * Returns true only when the envelope verifies and replaces the current document. Rejections
     * are logged and reported, and revocations from a verified document are persisted even when
     * the document itself is not taken.
     */
    public final synchronized boolean acceptDocument(String envelope, String source) {
        if (envelope == null || StringsKt.isBlank(envelope)) {
            return false;
        }
        Map keys = loadPublicKeys();
        if (keys.isEmpty()) {
            return false;
        }
        // Loads the stored document first, so the replacement check below compares against it
        // rather than against nothing.
        ensureLoaded();
        Set revokedSet = loadRevokedKids();
        Map highestVs = DocumentHelpers.readVersions("api_hosts_v_by_kid", "api_hosts_v", "api_hosts_doc");
        HostsDocumentResult result = parseAndVerify(envelope, keys, revokedSet, highestVs, System.currentTimeMillis() / 1000);
        if (result instanceof RejectedResult) {
            Log.w("ApiHostsDocument", source + ": refused (" + ((RejectedResult) result).reason + ")");
            String str = null;
            // The labels are keyed on RejectReason2's declaration order, so reordering that enum
            // changes what is reported. Ordinal 0 reports nothing, and ordinals 1 and 8 share
            // "malformed".
            switch (((RejectedResult) result).reason.ordinal()) {
                case 0:
                    str = null;
                    break;
                case 1:
                case 8:
                    str = "malformed";
                    break;
                case 2:
                    str = "unknownKey";
                    break;
                case 3:
                    str = "revokedKey";
                    break;
                case 4:
                    str = "badSignature";
                    break;
                case 5:
                    str = "wrongPurpose";
                    break;
                case 6:
                    str = "staleV";
                    break;
                case 7:
                    str = "expired";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            if (str != null) {
                logEvent(source, null, str, envelope);
            }
            return false;
        } else if (!(result instanceof OkResult)) {
            throw new NoWhenBranchMatchedException();
        } else {
            Iterable<Object> docRevoked = ((OkResult) result).doc.revoked;
            ArrayList newlyRevoked = new ArrayList();
            for (Object revokedKid : docRevoked) {
                if (!revokedSet.contains((String) revokedKid)) {
                    newlyRevoked.add(revokedKid);
                }
            }
            if (!newlyRevoked.isEmpty()) {
                Set mergedRevoked = SetsKt.plus(revokedSet, newlyRevoked);
                // Stored sorted and comma-joined; for example, {b, a} plus [c] is saved as
                // "a,b,c".
                MmkvManager.INSTANCE.encodeSettings("api_hosts_revoked", CollectionsKt.joinToString((Iterable) CollectionsKt.sorted(mergedRevoked), ",", "", "", -1, "...", null));
            }
            HostsDocument current = currentDocument;
            boolean z = true;
            Set currentRevoked = SetsKt.plus(revokedSet, ((OkResult) result).doc.revoked);
            // A document is refused when there is a current one, its version is not above the
            // floor and the current kid is not revoked. With floor 5, version 5 is refused; once
            // the current kid is revoked, any verified version replaces it.
            if (current != null && ((OkResult) result).doc.version <= DocumentHelpers.highestVersion(highestVs, currentRevoked) && !currentRevoked.contains(current.kid)) {
                z = false;
            }
            if (!z) {
                return false;
            }
            // The envelope text itself is stored so that restore can verify it again later.
            MmkvManager.INSTANCE.encodeSettings("api_hosts_doc", envelope);
            // This kid's entry is overwritten with the new version, and the TreeMap orders the
            // saved entries by kid.
            Map updatedVersions = MapsKt.plus(highestVs, new Pair(((OkResult) result).doc.kid, Long.valueOf(((OkResult) result).doc.version)));
            Set versionEntries = new TreeMap(updatedVersions).entrySet();
            Intrinsics.checkNotNullExpressionValue(versionEntries, "<get-entries>(...)");
            MmkvManager.INSTANCE.encodeSettings("api_hosts_v_by_kid", CollectionsKt.joinToString(versionEntries, ",", "", "", -1, "...", new Lambdas(14)));
            // The latest accepted version is saved on its own as well as in the per-kid list.
            MmkvManager.INSTANCE.encodeSettings("api_hosts_v", String.valueOf(((OkResult) result).doc.version));
            MmkvManager.INSTANCE.encodeSettings("api_hosts_source", source);
            currentDocument = ((OkResult) result).doc;
            currentSource = source;
            logEvent(source, MapsKt.mapOf(new Pair("", Long.valueOf(((OkResult) result).doc.version))), "taken", envelope);
            ((OkResult) result).doc.hosts.size();
            return true;
        }
    }

    // Rethrows a checked exception without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
