/*
 * Holds per-route request counts for one day as an immutable value: increment returns a new Bucket
 * with a copied, updated map, and toMap flattens the counts into a row with every key in
 * ApiProxyRouteStats.routeKeys plus a "day" entry. Equality and hashing cover both the day and the
 * counts, so two buckets match only when the day and every count agree.
 */
package app.core;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Bucket {

    public final String day;
    public final Map counts;

    public Bucket(String day, Map counts) {
        Intrinsics.checkNotNullParameter(day, "day");
        this.day = day;
        this.counts = counts;
    }

    public final Map toMap() {
        Iterable iterable = ApiProxyRouteStats.routeKeys;
        // Sizes the map for the number of route keys (10 if the iterable is not a Collection),
        // never below 16.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Map linkedHashMap = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            // A route with no recorded count appears as 0, so the row has one entry per route key;
            // counts stored under keys outside routeKeys are left out.
            Long l = (Long) this.counts.get((String) obj);
            linkedHashMap.put(obj, Long.valueOf(l != null ? l.longValue() : 0L));
        }
        // The "day" pair is added last, so it replaces any route key also named "day".
        return MapsKt.plus(linkedHashMap, new Pair("day", this.day));
    }

    public final Bucket increment(String routeKey) {
        // Works on a copy so this bucket stays unchanged; e.g. {k3_a=2, k3=5} with "k3_a" gives a
        // new bucket holding {k3_a=3, k3=6}.
        Map mapMutableMap = MapsKt.toMutableMap(counts);
        Long l = (Long) mapMutableMap.get(routeKey);
        long j = 0;
        mapMutableMap.put(routeKey, Long.valueOf((l != null ? l.longValue() : 0L) + 1));
        // Any key starting with "k3_" (case-sensitive) also bumps the aggregate "k3"; incrementing
        // "k3" itself adds one only once.
        if (StringsKt.startsWith(routeKey, "k3_", false)) {
            Long l2 = (Long) mapMutableMap.get("k3");
            mapMutableMap.put("k3", Long.valueOf((l2 != null ? l2.longValue() : j) + 1));
        }
        String day = this.day;
        Intrinsics.checkNotNullParameter(day, "day");
        return new Bucket(day, mapMutableMap);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Bucket)) {
            return false;
        }
        Bucket bucket = (Bucket) other;
        return Intrinsics.areEqual(this.day, bucket.day) && Intrinsics.areEqual(this.counts, bucket.counts);
    }

    public final int hashCode() {
        return this.counts.hashCode() + (this.day.hashCode() * 31);
    }

    public final String toString() {
        return "Bucket(day=" + this.day + ", counts=" + this.counts + ")";
    }
}
