/*
 * Remembers, per network kind, which entry ids recently failed on a direct connection, and
 * persists them as JSON in MMKV settings under one key. The stored shape is kind -> (entry id as a
 * decimal string -> failure time in ms). note adds an id, clear removes one, reset drops
 * everything, and ids and idsNow read back the ids still inside the 30-minute TTL. note and clear
 * load the whole map, build a new one through the pure helpers noted and cleared, then save it;
 * the synchronized methods serialize these load-modify-save cycles on the singleton. Read and
 * write failures are swallowed and behave like an empty store.
 */
package com.dalrinia.vpn.handler;

import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import app.core.NetworkInfoUtil;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DirectFailed {
    public static final DirectFailed INSTANCE = new DirectFailed();

    /**
     * Settings key that holds the whole JSON map; it is removed rather than written when the map
     * becomes empty.
     */
    private static final String KEY = "vpn_direct_failed";

    private static final int MAX_PER_KIND = 32;

    private static final String TAG = "DirectFailed";

    /**
     * 30 minutes; fresh and idsFor compare against the same value written as a literal.
     */
    public static final long TTL_MS = 1800000L;

    private static final Gson gson = new Gson();

    /**
     * A type token is needed because the nested generic map type is erased at runtime.
     */
    private static final Type type = new TypeToken<Map<String, Map<String, Long>>>() {}.getType();

    private DirectFailed() {
    }

    // Keeps only entries younger than the TTL and drops kinds left without entries.
    private final Map<String, Map<String, Long>> fresh(Map<String, ? extends Map<String, Long>> all, long nowMs) {
        Map<String, Map<String, Long>> out = new LinkedHashMap<>(MapsKt.mapCapacity(all.size()));
        for (Map.Entry<String, ? extends Map<String, Long>> aEntry : all.entrySet()) {
            String key = aEntry.getKey();
            Map<String, Long> map = aEntry.getValue();
            Map<String, Long> m = new LinkedHashMap<>();
            for (Map.Entry<String, Long> bEntry : map.entrySet()) {
                long age = nowMs - bEntry.getValue().longValue();
                boolean z = false;
                // Age must fall in [0, TTL): a timestamp in the future (negative age, e.g. after
                // the clock moved back) is dropped just like an expired one.
                if (0 <= age && age < 1800000) {
                    z = true;
                }
                if (z) {
                    m.put(bEntry.getKey(), bEntry.getValue());
                }
            }
            out.put(key, m);
        }
        // This second pass removes kinds whose entries all expired, so they are not saved as empty
        // objects.
        Map<String, Map<String, Long>> nonEmpty = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Long>> entry : out.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                nonEmpty.put(entry.getKey(), entry.getValue());
            }
        }
        return nonEmpty;
    }

    /**
     * Kind used by note and ids: EntryGood.kind applied to ConnectSeries.seriesNet. Any exception
     * yields null, which makes note a no-op and makes ids return an empty set.
     */
    private final String kindOfSeries(Context context) {
        try {
            ConnectSeries connectSeries = ConnectSeries.INSTANCE;
            return EntryGood.INSTANCE.kind(connectSeries.seriesNet(context));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns an empty map when the setting is absent, cannot be read, is not valid JSON for the
     * expected type, or parses to JSON null.
     */
    private final Map<String, Map<String, Long>> load() {
        String string;
        Map result;
        try {
            MmkvManager mmkvManager = MmkvManager.INSTANCE;
            string = mmkvManager.decodeSettingsString(KEY);
        } catch (Throwable e) {
            string = null;
        }
        result = MapsKt.emptyMap();
        if (string == null) {
            return result;
        }
        try {
            Gson gson2 = gson;
            Type type2 = type;
            Map cast = (Map) gson2.fromJson(string, type2);
            if (cast != null) {
                result = cast;
            }
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * An empty map deletes the key instead of writing "{}". A write exception is swallowed, so
     * callers get no signal that persistence failed.
     */
    private final void save(Map map) {
        try {
            if (map.isEmpty()) {
                MmkvManager mmkvManager = MmkvManager.INSTANCE;
                mmkvManager.removeSettings(KEY);
                return;
            }
            MmkvManager mmkvManager2 = MmkvManager.INSTANCE;
            mmkvManager2.encodeSettings(KEY, gson.toJson(map));
        } catch (Throwable e) {
        }
    }

    /**
     * Removes one id under the given kind without applying the TTL. cleared returns the very same
     * instance when there is nothing to remove, so this reference comparison skips a needless
     * write.
     */
    public final synchronized void clear(long entryId, String kind) {
        Map<String, Map<String, Long>> all = load();
        Map<String, Map<String, Long>> updated = cleared$app_asmoSiteRelease(all, kind, entryId);
        if (updated != all) {
            save(updated);
        }
    }

    public final synchronized Set<Long> ids(Context context) {
        Set<Long> set;
        set = idsFor$app_asmoSiteRelease(load(), kindOfSeries(context), System.currentTimeMillis());
        return set;
    }

    /**
     * Same as ids, but the kind comes from NetworkInfoUtil.getTransportType, so the result can
     * differ from ids when the two sources disagree.
     */
    public final synchronized Set<Long> idsNow(Context context) {
        String kind;
        Map<String, Map<String, Long>> all = load();
        try {
            kind = EntryGood.INSTANCE.kind(NetworkInfoUtil.getTransportType(context));
        } catch (Exception e) {
            kind = null;
        }
        return idsFor$app_asmoSiteRelease(all, kind, System.currentTimeMillis());
    }

    /**
     * Stamps entryId with the current time under the current kind. When the kind is unknown,
     * nothing is stored or logged. Saving also persists the TTL pruning that noted applies to
     * every kind.
     */
    public final synchronized void note(Context context, long entryId) {
        String kind;
        kind = kindOfSeries(context);
        if (kind != null) {
            Map<String, Map<String, Long>> all = noted$app_asmoSiteRelease(load(), kind, entryId, System.currentTimeMillis());
            save(all);
            Log.w(TAG, "direct failed on " + kind + ": entry " + entryId + " (30 min)");
        }
    }

    /**
     * Deletes the whole store without loading it; errors are ignored.
     */
    public final void reset() {
        try {
            MmkvManager mmkvManager = MmkvManager.INSTANCE;
            mmkvManager.removeSettings(KEY);
        } catch (Throwable e) {
        }
    }

    /**
     * Pure helper. It prunes expired entries of every kind via fresh and copies each inner map so
     * the input is never mutated. It then stamps entryId with nowMs, creating the kind if absent.
     * Re-noting an id only updates its time, and the LinkedHashMap keeps that id's original
     * position.
     */
    public final Map<String, Map<String, Long>> noted$app_asmoSiteRelease(Map<String, ? extends Map<String, Long>> all, String kind, long entryId, long nowMs) {
        Map<String, Map<String, Long>> out = fresh(all, nowMs);
        Map cloned = new LinkedHashMap(MapsKt.mapCapacity(out.size()));
        for (Map.Entry<String, Map<String, Long>> aEntry : out.entrySet()) {
            String key = aEntry.getKey();
            Map<String, Long> entry = aEntry.getValue();
            cloned.put(key, MapsKt.toMutableMap(entry));
        }
        LinkedHashMap updated = new LinkedHashMap(cloned);
        Object kindEntries = updated.get(kind);
        if (kindEntries == null) {
            kindEntries = new LinkedHashMap();
            updated.put(kind, kindEntries);
        }
        Map kindMap = (Map) kindEntries;
        kindMap.put(String.valueOf(entryId), nowMs);
        // Evict the oldest entries until the kind is back within its limit.
        while (kindMap.size() > 32) {
            Map.Entry firstV;
            // Linear scan for the smallest timestamp; the strict > keeps the earliest-iterated
            // entry on ties. Example: adding a 33rd id removes the oldest one, and the loop stops
            // at 32.
            Iterator aIterator = kindMap.entrySet().iterator();
            if (!aIterator.hasNext()) {
                firstV = null;
            } else {
                firstV = (Map.Entry) aIterator.next();
                if (aIterator.hasNext()) {
                    long firstVal = ((Number) firstV.getValue()).longValue();
                    do {
                        Map.Entry nextV = (Map.Entry) aIterator.next();
                        long nextVal = ((Number) nextV.getValue()).longValue();
                        if (firstVal > nextVal) {
                            firstV = nextV;
                            firstVal = nextVal;
                        }
                    } while (aIterator.hasNext());
                }
            }
            kindMap.remove(firstV.getKey());
        }
        return updated;
    }

    /**
     * Pure helper that ignores the TTL. If the kind or id is absent, it returns the input instance
     * itself. Otherwise it removes the id from a copy, and either drops the kind when it empties
     * or returns a new map with that kind's inner map replaced.
     */
    public final Map<String, Map<String, Long>> cleared$app_asmoSiteRelease(Map<String, ? extends Map<String, Long>> all, String kind, long entryId) {
        Map<String, Long> kindMap = all.get(kind);
        if (kindMap == null || !kindMap.containsKey(String.valueOf(entryId))) {
            return (Map<String, Map<String, Long>>) (Map) all;
        }
        String key = String.valueOf(entryId);
        Map updated = MapsKt.toMutableMap(kindMap);
        updated.remove(key);
        switch (updated.size()) {
            case 0:
                updated = MapsKt.emptyMap();
                break;
            case 1:
                updated = MapsKt.toSingletonMap(updated);
                break;
        }
        if (updated.isEmpty()) {
            Map rest = MapsKt.toMutableMap(all);
            rest.remove(kind);
            int size = rest.size();
            if (size == 0) {
                rest = MapsKt.emptyMap();
            } else if (size == 1) {
                rest = MapsKt.toSingletonMap(rest);
            }
            return rest;
        }
        return MapsKt.plus(all, new Pair(kind, updated));
    }

    /**
     * Keeps only the kind's entries aged in [0, TTL) and returns their keys as longs. Example:
     * with nowMs 10,000,000, "42" stamped 9,000,000 (age 1,000,000) is kept, while "7" stamped
     * 8,000,000 (age 2,000,000) is dropped.
     */
    public final Set<Long> idsFor$app_asmoSiteRelease(Map<String, ? extends Map<String, Long>> all, String kind, long nowMs) {
        if (kind == null) {
            return SetsKt.emptySet();
        }
        Map kindMap = all.get(kind);
        if (kindMap == null) {
            kindMap = MapsKt.emptyMap();
        }
        Map<String, Long> m = new LinkedHashMap<>();
        for (Map.Entry aEntry : (Set<Map.Entry>) kindMap.entrySet()) {
            long age = nowMs - ((Number) aEntry.getValue()).longValue();
            boolean z = false;
            if (0 <= age && age < 1800000) {
                z = true;
            }
            if (z) {
                m.put((String) aEntry.getKey(), (Long) aEntry.getValue());
            }
        }
        Iterable<String> keys = m.keySet();
        Collection parsed = new ArrayList();
        for (String key : keys) {
            // Keys that do not parse as longs are skipped instead of failing the call.
            Long id = StringsKt.toLongOrNull(key);
            if (id != null) {
                parsed.add(id);
            }
        }
        return CollectionsKt.toSet(parsed);
    }
}
