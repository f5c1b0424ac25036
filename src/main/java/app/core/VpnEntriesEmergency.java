/*
 * Keeps an emergency list of VPN entries that arrives as a signed JSON envelope: it verifies the
 * list, saves it through MmkvManager and serves the entries until they expire. parseEnvelope
 * checks the envelope against known, unrevoked public keys, then checks purpose, version and
 * expiry and filters the entries. storeEnvelope runs it and saves the envelope and per-key
 * versions. applyPolicyFromJson feeds it from a policy document. refreshCache reloads the stored
 * envelope into static fields whenever the stored versions string changes, and filterEntries and
 * findAddresses read that cache.
 */
package app.core;

import kotlin.text.StringsKt;

import kotlin.text.Charsets;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import android.util.Log;

import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.handler.VpnEntriesBlock;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import okio.ByteString;

public final class VpnEntriesEmergency {

    /**
     * Static cache shared by all callers. It is null when nothing is stored, when verification
     * fails or when no public keys are loaded.
     */
    public static volatile EmergencyDoc cachedEmergencyDoc;
    /**
     * The stored per-key versions string that the cache was built from. refreshCache compares it
     * with storage to decide whether to reload.
     */
    public static volatile String cachedKeyVersion;
    /**
     * Until the first refresh sets this flag, a stored versions string equal to the initial null
     * still forces a load.
     */
    public static volatile boolean loaded;
    public static final VpnEntriesEmergency INSTANCE = new VpnEntriesEmergency();
    /**
     * parseEnvelope accepts an entry only if its name ends with one of these suffixes.
     */
    public static final List domainSuffixes = CollectionsKt.listOf(new String[]{".service-a.example", "", ".service-b.example"});

    /**
     * Returns a RejectedResult naming the first check that failed, or an AcceptResult holding the
     * parsed document. The checks run in this order: keys present, envelope JSON, required string
     * fields, base64, known key, unrevoked key, signature, payload JSON, purpose, version, expiry,
     * entries array. now is in seconds since the epoch. refreshCache passes 0 here and leaves
     * expiry to filterEntries.
     */
    public static HostsDocumentResult parseEnvelope(VpnEntriesEmergency emergency, String envelope, Map publicKeys, Set revokedKids, Map versionsByKid, long now) {
        Intrinsics.checkNotNullParameter(envelope, "envelope");
        if (publicKeys.isEmpty()) {
            return new RejectedResult(RejectReason2.NO_KEYS);
        }
        JsonObject envelopeObject;
        try {
            envelopeObject = JsonParser.parseString(envelope).getAsJsonObject();
        } catch (Exception e) {
            return new RejectedResult(RejectReason2.BAD_ENVELOPE);
        }
        Intrinsics.checkNotNull(envelopeObject);
        // getStringField returns null for a value that is missing, not a string or blank, so each
        // of these checks also rejects blank fields.
        String kid = getStringField(envelopeObject, "");
        if (kid == null) {
            return new RejectedResult(RejectReason2.BAD_ENVELOPE);
        }
        String payloadText = getStringField(envelopeObject, "payload");
        if (payloadText == null) {
            return new RejectedResult(RejectReason2.BAD_ENVELOPE);
        }
        ByteString.Companion companion = ByteString.Companion;
        // A null result from decodeBase64 is reported as BAD_ENVELOPE instead of being thrown.
        ByteString payloadBytes = VpnTunnelHelper.decodeBase64(payloadText);
        if (payloadBytes == null) {
            return new RejectedResult(RejectReason2.BAD_ENVELOPE);
        }
        byte[] payload = payloadBytes.toByteArray();
        String signatureText = getStringField(envelopeObject, "");
        if (signatureText == null) {
            return new RejectedResult(RejectReason2.BAD_ENVELOPE);
        }
        ByteString signatureBytes = VpnTunnelHelper.decodeBase64(signatureText);
        if (signatureBytes == null) {
            return new RejectedResult(RejectReason2.BAD_ENVELOPE);
        }
        byte[] signature = signatureBytes.toByteArray();
        // The key lookup comes before the revocation check, so a revoked kid that is absent from
        // publicKeys reports UNKNOWN_KID.
        PublicKey publicKey = (PublicKey) publicKeys.get(kid);
        if (publicKey == null) {
            return new RejectedResult(RejectReason2.UNKNOWN_KID);
        }
        if (revokedKids.contains(kid)) {
            return new RejectedResult(RejectReason2.REVOKED_KID);
        }
        ApiHostsDocument apiHostsDocument = ApiHostsDocument.INSTANCE;
        // The signature is checked over the raw decoded payload bytes before they are parsed as
        // JSON.
        if (!ApiHostsDocument.verifySignature(publicKey, payload, signature)) {
            return new RejectedResult(RejectReason2.BAD_SIGNATURE);
        }
        JsonObject payloadObject;
        try {
            payloadObject = JsonParser.parseString(new String(payload, Charsets.UTF_8)).getAsJsonObject();
        } catch (Exception e2) {
            return new RejectedResult(RejectReason2.BAD_PAYLOAD);
        }
        Intrinsics.checkNotNull(payloadObject);
        if (!Intrinsics.areEqual(getStringField(payloadObject, "purpose"), "asmo-vpn-entries")) {
            return new RejectedResult(RejectReason2.BAD_PURPOSE);
        }
        // A missing or unreadable version rejects the payload.
        Long versionValue = DocumentHelpers.longOrNull(payloadObject.get(""));
        if (versionValue == null) {
            return new RejectedResult(RejectReason2.BAD_PAYLOAD);
        }
        long version = versionValue;
        // A version equal to highestVersion passes, and only a strictly lower one is refused. With
        // a highest version of 7, version 7 is accepted and 6 gives OLD_VERSION.
        if (version < DocumentHelpers.highestVersion(versionsByKid, revokedKids)) {
            return new RejectedResult(RejectReason2.OLD_VERSION);
        }
        JsonElement expiresElement = payloadObject.get("expires");
        List<VpnEntriesBlock.Entry> list = null;
        Long expiresValue = null;
        if (expiresElement != null) {
            // expires must be a JSON number. A string, object or array counts as missing and
            // rejects the payload.
            if (!expiresElement.isJsonPrimitive() || !expiresElement.getAsJsonPrimitive().isNumber()) {
                expiresElement = null;
            }
            if (expiresElement != null) {
                expiresValue = expiresElement.getAsLong();
            }
        }
        if (expiresValue == null) {
            return new RejectedResult(RejectReason2.BAD_PAYLOAD);
        }
        long expires = expiresValue;
        // A non-positive time skips the expiry check
        if (now > 0L && now >= expires) {
            return new RejectedResult(RejectReason2.EXPIRED);
        }
        JsonElement entriesElement = payloadObject.get("entries");
        if (entriesElement != null) {
            if (!entriesElement.isJsonArray()) {
                entriesElement = null;
            }
            if (entriesElement != null) {
                // Builds a minimal object holding the version and the entries so VpnEntriesBlock's
                // parser can read them. A null parse result gives an empty list, not a rejection.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("", versionValue);
                jsonObject.add("entries", entriesElement);
                VpnEntriesBlock block = VpnEntriesBlock.Companion.parse(jsonObject);
                if (block != null) {
                    list = block.getEntries();
                }
                Iterable entries = (Iterable) (list == null ? EmptyList.INSTANCE : list);
                ArrayList accepted = new ArrayList<>();
                // Only active reserve entries under a known suffix whose addresses are all public IPv4 hosts
                nextEntry:
                for (Object element : entries) {
                    VpnEntriesBlock.Entry entry = (VpnEntriesBlock.Entry) element;
                    // An entry needs an id of at least 1000000, role reserve, state active and
                    // skipVerify false.
                    if (entry.getId() >= 1000000L && Intrinsics.areEqual(entry.getRole(), "reserve")
                            && Intrinsics.areEqual(entry.getState(), "active") && !entry.getSkipVerify()) {
                        Iterable suffixes = (Iterable) domainSuffixes;
                        // With no suffixes nothing can match, so the entry is skipped.
                        if (suffixes instanceof Collection && ((Collection) suffixes).isEmpty()) {
                            continue;
                        }
                        for (String suffix : (Iterable<String>) suffixes) {
                            if (StringsKt.endsWith(entry.getName(), suffix, false)) {
                                // An entry with no addresses is dropped. The break after the first
                                // matching suffix ends the suffix scan in both cases.
                                if (!((Collection) entry.getAddresses()).isEmpty()) {
                                    Iterable<String> addresses = (Iterable) entry.getAddresses();
                                    if (!(addresses instanceof Collection)
                                            || !((Collection) addresses).isEmpty()) {
                                        for (String address : addresses) {
                                            if (!StringsKt.startsWith(address, "[", false)) {
                                                if (ApiHostsDocument.isPublicIpv4(StringsKt.substringBefore(address, ':', address))) {
                                                    continue;
                                                }
                                            }
                                            continue nextEntry;
                                        }
                                    }
                                    accepted.add(element);
                                }
                                break;
                            }
                        }
                    }
                }
                // Keeps at most the first 10 accepted entries, in document order.
                List limited = CollectionsKt.take(accepted, 10);
                return new AcceptResult(new EmergencyDoc(kid, version, expires, limited));
            }
        }
        // Reached when entries is missing or is not a JSON array.
        return new RejectedResult(RejectReason2.BAD_PAYLOAD);
    }

    /**
     * Reads the vpnEntries member of a policy JSON object and stores it under the source label
     * policy. The member may be an embedded object, which is re-serialised, or a string holding
     * the envelope. Blank input, no public keys, JSON that is not an object, or any other member
     * type return without storing.
     */
    public static void applyPolicyFromJson(final String json) {
        if (StringsKt.isBlank(json)) {
            return;
        }
        ApiHostsDocument apiHostsDocument = ApiHostsDocument.INSTANCE;
        if (ApiHostsDocument.loadPublicKeys().isEmpty()) {
            return;
        }
        JsonElement element = null;
        try {
            element = JsonParser.parseString(json).getAsJsonObject().get("vpnEntries");
        } catch (Exception e) {
            // a policy that is not a JSON object carries no entries
        }
        if (element == null) {
            return;
        }
        String envelope;
        if (element.isJsonObject()) {
            envelope = element.toString();
        } else {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                return;
            }
            envelope = element.getAsString();
        }
        INSTANCE.storeEnvelope(envelope, "policy");
    }

    /**
     * Returns the member only when it is a non-blank JSON string. Missing, numeric, object or
     * blank values give null.
     */
    public static String getStringField(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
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
     * Case-insensitive name lookup over filterEntries' results. Returns the first match's
     * addresses, or null when no name matches.
     */
    public final List findAddresses(String str, VpnEntriesBlock vpnEntriesBlock) {
        Iterator it = ((Iterable) filterEntries(this, vpnEntriesBlock)).iterator();
        Object obj;
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            Object next = it.next();
            String name = ((VpnEntriesBlock.Entry) next).getName();
            if (StringsKt.equals(name, str, true)) {
                obj = next;
                break;
            }
        }
        VpnEntriesBlock.Entry entry = (VpnEntriesBlock.Entry) obj;

        return entry != null ? entry.getAddresses() : null;
    }

    // Emergency entries that the automatic block does not already cover by name or by host
    public static List filterEntries(final VpnEntriesEmergency emergency, final VpnEntriesBlock autoBlock) {
        // Seconds since the epoch, the same unit as expires.
        long now = System.currentTimeMillis() / 1000;
        EmptyList emptyList = EmptyList.INSTANCE;
        // Refreshing first makes the cache match the versions currently in storage before it is
        // read.
        emergency.refreshCache();

        EmergencyDoc emergencyDoc = VpnEntriesEmergency.cachedEmergencyDoc;
        // Expiry is checked here because refreshCache parses without it. When now equals expires,
        // the list is already empty.
        if (emergencyDoc == null || now >= emergencyDoc.expires) {
            return emptyList;
        }
        List emergencyEntries = emergencyDoc.entries;
        // Without an automatic block, every cached entry is returned unfiltered.
        if (autoBlock == null) {
            return emergencyEntries;
        }
        Iterable<VpnEntriesBlock.Entry> autoEntries = (Iterable) autoBlock.getEntries();
        ArrayList names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(autoEntries, 10));
        for (VpnEntriesBlock.Entry entry : autoEntries) {
            // Names are lower-cased with Locale.ROOT, so matching does not depend on the device
            // locale.
            String name = entry.getName().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(name, "toLowerCase(...)");
            names.add(name);
        }
        Set autoNames = CollectionsKt.toSet(names);
        Iterable<VpnEntriesBlock.Entry> autoEntries2 = (Iterable) autoBlock.getEntries();
        ArrayList allAddresses = new ArrayList<>();
        for (VpnEntriesBlock.Entry entry : autoEntries2) {
            CollectionsKt.addAll(allAddresses, (Iterable) entry.getAddresses());
        }
        ArrayList hosts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allAddresses, 10));
        for (String address : (ArrayList<String>) allAddresses) {
            // Each host keeps only the text before the first colon, so a.example:443 and
            // a.example:8443 count as the same host.
            hosts.add(StringsKt.substringBefore(address, ':', address));
        }
        Set autoHosts = CollectionsKt.toSet(hosts);
        ArrayList result = new ArrayList<>();
        nextEntry:
        for (Object element : (Iterable) emergencyEntries) {
            VpnEntriesBlock.Entry entry = (VpnEntriesBlock.Entry) element;
            String name = entry.getName().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(name, "toLowerCase(...)");
            // An emergency entry is dropped when its name, or the host of any of its addresses,
            // appears in the automatic block.
            if (!autoNames.contains(name)) {
                Iterable<String> addresses = (Iterable) entry.getAddresses();
                if (!(addresses instanceof Collection) || !((Collection) addresses).isEmpty()) {
                    for (String address : addresses) {
                        if (autoHosts.contains(StringsKt.substringBefore(address, ':', address))) {
                            continue nextEntry;
                        }
                    }
                }
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Verifies and saves an envelope, returning true only when it replaced the stored document.
     * str2 labels the warning logged on refusal. The method is synchronized so concurrent stores
     * cannot interleave their reads and writes of the stored keys.
     */
    public final synchronized boolean storeEnvelope(String str, String str2) {
        if (str == null || StringsKt.isBlank(str)) {
            return false;
        }
        ApiHostsDocument apiHostsDocument = ApiHostsDocument.INSTANCE;
        Map loadPublicKeys = ApiHostsDocument.loadPublicKeys();
        if (loadPublicKeys.isEmpty()) {
            return false;
        }
        // Refreshing before the versions are read makes the comparison below use a cache that
        // matches the current storage.
        refreshCache();
        Set loadRevokedKids = ApiHostsDocument.loadRevokedKids();
        Map v = DocumentHelpers.readVersions("vpn_entries_emergency_v_by_kid", "vpn_entries_emergency_v", "vpn_entries_emergency_doc");
        // Passes the current time in seconds, so an expired envelope is refused here.
        HostsDocumentResult result = parseEnvelope(this, str, loadPublicKeys, loadRevokedKids, v, System.currentTimeMillis() / 1000);
        if (result instanceof RejectedResult) {
            Log.w("VpnEntriesEmergency", str2 + ": refused (" + ((RejectedResult) result).reason + ")");
            return false;
        } else if (result instanceof AcceptResult) {
            EmergencyDoc current = cachedEmergencyDoc;
            // Keep the current document unless the new one is newer or the current key was revoked
            if ((current != null && ((AcceptResult) result).doc.version <= DocumentHelpers.highestVersion(v, loadRevokedKids)) && !loadRevokedKids.contains(current.kid)) {
                return false;
            }
            String kid = ((AcceptResult) result).doc.kid;
            Long version = ((AcceptResult) result).doc.version;
            // Adds the new kid and version to the stored map, sorts the pairs by kid through
            // TreeMap, and joins them with commas using the element format from Lambdas(14). If
            // the kid is already present, its version is replaced.
            String keyVersion = CollectionsKt.joinToString(new TreeMap(MapsKt.plus(v, new Pair(kid, version))).entrySet(), ",", "", "", -1, "...", new Lambdas(14));
            MmkvManager mmkvManager = MmkvManager.INSTANCE;
            // The raw envelope is stored, not the parsed document, so refreshCache verifies it
            // again on load.
            mmkvManager.encodeSettings("vpn_entries_emergency_doc", str);
            mmkvManager.encodeSettings("vpn_entries_emergency_v_by_kid", keyVersion);
            mmkvManager.encodeSettings("vpn_entries_emergency_v", String.valueOf(((AcceptResult) result).doc.version));
            cachedEmergencyDoc = ((AcceptResult) result).doc;
            // Setting this to the string just stored lets the next refreshCache skip the reload.
            cachedKeyVersion = keyVersion;
            ((AcceptResult) result).doc.entries.size();
            return true;
        } else {
            // Any other result type throws.
            throw new NoWhenBranchMatchedException();
        }
    }

    // Reloads the stored document whenever the stored per-key versions change
    public final void refreshCache() {
        MmkvManager mmkvManager = MmkvManager.INSTANCE;
        final String keyVersion = mmkvManager.decodeSettingsString("vpn_entries_emergency_v_by_kid");
        // Unlocked fast path. The same check is repeated under the lock in case another thread
        // refreshed in the meantime.
        if (loaded && Intrinsics.areEqual(keyVersion, cachedKeyVersion)) {
            return;
        }
        synchronized (this) {
            if (loaded && Intrinsics.areEqual(keyVersion, cachedKeyVersion)) {
                return;
            }
            // The versions string is recorded and the cache cleared before the document is read. A
            // missing key set or document therefore leaves the cache null, with no retry until the
            // stored versions change.
            loaded = true;
            cachedKeyVersion = keyVersion;
            EmergencyDoc none = null;
            cachedEmergencyDoc = null;
            ApiHostsDocument apiHostsDocument = ApiHostsDocument.INSTANCE;
            Map loadPublicKeys = ApiHostsDocument.loadPublicKeys();
            if (loadPublicKeys.isEmpty()) {
                return;
            }
            final String doc = mmkvManager.decodeSettingsString("vpn_entries_emergency_doc");
            if (doc == null) {
                return;
            }
            // Passes an empty version map and time 0. Expiry is enforced later by filterEntries. A
            // document that fails verification leaves the cache null.
            HostsDocumentResult result = parseEnvelope(INSTANCE, doc, loadPublicKeys, ApiHostsDocument.loadRevokedKids(), MapsKt.emptyMap(), 0L);
            AcceptResult accepted = result instanceof AcceptResult ? (AcceptResult) result : null;
            cachedEmergencyDoc = accepted != null ? accepted.doc : none;
        }
    }
}
