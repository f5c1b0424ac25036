/*
 * Pure helpers over bypass sites and zones. enabledTlds turns selected zones into normalized
 * suffixes. coveringTld and isOn use those suffixes to decide whether a site is on, and sorted
 * uses isOn to rank sites. exclusions builds the domain list for selected sites, and domainOrder
 * moves excluded entries first. The remaining methods derive display data: names, icon letters,
 * colours, icon URLs and normalized user input.
 */
package com.dalrinia.vpn.handler;

import kotlin.text.Regex;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.comparisons.ComparisonsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.dalrinia.vpn.subscription.BypassSite;
import com.dalrinia.vpn.subscription.BypassZone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class BypassSites {
    public static final BypassSites INSTANCE = new BypassSites();
    /**
     * Requires at least two labels of lowercase letters, digits or hyphens, with the last label 2
     * to 63 chars. So "localhost", uppercase names, underscores and wildcards fail.
     */
    private static final Regex SAFE_DOMAIN =
            new Regex("^(?:[a-z0-9-]{1,63}\\.)+[a-z0-9-]{2,63}$");

    private BypassSites() {}

    /**
     * Trims whitespace, then dots, and lowercases. A suffix matches if the host equals it or ends
     * with a dot plus it. The tlds are compared as given, so they must already be normalized the
     * way enabledTlds produces them. Example: "shop.example.co.uk" with ["uk","co.uk"] matches
     * both and returns "co.uk"; returns null when nothing matches.
     */
    private final String tldOf(String domain, List<String> tlds) {
        String host = StringsKt.trim(StringsKt.trim(domain).toString(),
                new char[]{'.'}).toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(host, "toLowerCase(...)");

        ArrayList<String> matches = new ArrayList<>();
        for (String tld : tlds) {
            if (!host.equals(tld) && !StringsKt.endsWith(host, "." + tld, false)) {
                continue;
            }
            matches.add(tld);
        }

        // the longest matching suffix wins
        Iterator<String> iterator = matches.iterator();
        String best;
        if (!iterator.hasNext()) {
            best = null;
        } else {
            best = iterator.next();
            int bestLength = best.length();
            while (iterator.hasNext()) {
                String candidate = iterator.next();
                int candidateLength = candidate.length();
                // The strict comparison keeps the earlier suffix when two have equal length.
                if (bestLength < candidateLength) {
                    best = candidate;
                    bestLength = candidateLength;
                }
            }
        }
        return best;
    }

    /**
     * Returns a suffix only when every non-blank domain of the site ends in some enabled suffix.
     * Returns null if the site has no non-blank domains or tlds is empty. Example:
     * ["a.ru","b.com"] with ["ru"] gives null because "b.com" has no match.
     */
    public final String coveringTld(BypassSite site, List<String> tlds) {
        Intrinsics.checkNotNullParameter(site, "site");
        Intrinsics.checkNotNullParameter(tlds, "tlds");

        List<String> domains = site.getDomains();
        Iterable source = (Iterable) (domains == null ? EmptyList.INSTANCE : domains);
        ArrayList<String> nonBlank = new ArrayList<>();
        for (Object element : source) {
            String domain = (String) element;
            if (!StringsKt.isBlank(domain))
                nonBlank.add(domain);
        }
        if (!nonBlank.isEmpty() && !tlds.isEmpty()) {
            ArrayList<String> covering = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nonBlank, 10));
            for (String domain : nonBlank) {
                String str = tldOf(domain, tlds);
                // A single uncovered domain makes the whole site uncovered.
                if (str == null) {
                    return null;
                }
                covering.add(str);
            }
            // The first domain's suffix is returned even when later domains matched different
            // suffixes.
            return (String) CollectionsKt.first(covering);
        }
        return null;
    }

    /**
     * Falls back from the requested language to "en" and then to the site id. A blank entry counts
     * as missing.
     */
    public final String displayName(BypassSite site, String lang) {
        Intrinsics.checkNotNullParameter(site, "site");
        Intrinsics.checkNotNullParameter(lang, "lang");
        Map<String, String> names = site.getName();
        if (names != null) {
            String localized = names.get(lang);
            if (localized != null && !StringsKt.isBlank(localized)) {
                return localized;
            }
        }
        String english = null;
        Map<String, String> fallbackNames = site.getName();
        if (fallbackNames != null) {
            String candidate = fallbackNames.get("en");
            if (candidate != null && !StringsKt.isBlank(candidate)) {
                english = candidate;
            }
        }
        return english != null ? english : site.getId();
    }

    /**
     * Stable partition: entries of added that are in collection come first, the rest follow, and
     * each group keeps its input order and duplicates. Example: added [a,b,c] and collection [c,a]
     * gives [a,c,b]; a null collection leaves added in its order.
     */
    public final List<String> domainOrder(List<String> added, Collection<String> collection) {
        Intrinsics.checkNotNullParameter(added, "added");
        Set exclusions = CollectionsKt.toSet((Iterable) (collection == null ? EmptyList.INSTANCE : collection));

        ArrayList<String> tail = new ArrayList<>();
        for (String domain : added)
            if (!exclusions.contains(domain))
                tail.add(domain);

        ArrayList<String> head = new ArrayList<>();
        for (String domain : added)
            if (exclusions.contains(domain))
                head.add(domain);

        return CollectionsKt.plus(head, tail);
    }

    /**
     * Concatenates the suffix lists of selected zones in zone order, normalizes each with trim,
     * dot-trim and lowercase, drops empties, then keeps the first of any duplicates. Example: "
     * .RU. " becomes "ru".
     */
    public final List<String> enabledTlds(List<BypassZone> zones, Collection<String> selectedZoneIds) {
        Intrinsics.checkNotNullParameter(zones, "zones");
        Intrinsics.checkNotNullParameter(selectedZoneIds, "selectedZoneIds");

        ArrayList<BypassZone> selected = new ArrayList<>();
        for (BypassZone zone : zones) {
            if (selectedZoneIds.contains(zone.getId())) {
                selected.add(zone);
            }
        }

        ArrayList<String> allTlds = new ArrayList<>();
        for (BypassZone zone : selected) {
            List list = zone.getTlds();
            if (list == null) {
                list = EmptyList.INSTANCE;
            }
            CollectionsKt.addAll(allTlds, (Iterable) list);
        }

        ArrayList<String> normalized = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allTlds, 10));
        for (String tld : allTlds) {
            String str = StringsKt.trim(StringsKt.trim(tld).toString(),
                    new char[]{'.'}).toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(str, "toLowerCase(...)");
            normalized.add(str);
        }

        ArrayList<String> nonEmpty = new ArrayList<>();
        for (String tld : normalized) {
            if (tld.length() > 0)
                nonEmpty.add(tld);
        }

        return CollectionsKt.distinct(nonEmpty);
    }

    /**
     * For each selected site, each domain is normalized and loses one leading "*.". Only domains
     * passing SAFE_DOMAIN are kept, each added both bare and as a wildcard. The LinkedHashSet
     * removes duplicates while keeping first-seen order. Example: "*.Example.com" yields
     * "example.com" and "*.example.com".
     */
    public final List<String> exclusions(List<BypassSite> sites, Collection<String> selectedSiteIds) {
        Intrinsics.checkNotNullParameter(sites, "sites");
        Intrinsics.checkNotNullParameter(selectedSiteIds, "selectedSiteIds");
        Set<String> result = new LinkedHashSet<>();

        for (BypassSite site : sites) {
            if (!selectedSiteIds.contains(site.getId()))
                continue;

            List domains = site.getDomains();
            if (domains == null) {
                domains = EmptyList.INSTANCE;
            }
            for (Object element : (List) domains) {
                String domain = (String) element;
                String dom0 = StringsKt.trim(StringsKt.trim(domain).toString(),
                        new char[]{'.'}).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(dom0, "toLowerCase(...)");
                String dom = StringsKt.removePrefix(dom0, "*.");
                if (SAFE_DOMAIN.matches(dom)) {
                    result.add(dom);
                    result.add("*." + dom);
                }
            }
        }

        return CollectionsKt.toList(result);
    }

    /**
     * letterColor indexes this by hash modulo its length, so changing the count changes the colour
     * of existing domains.
     */
    private static final long[] LETTER_COLORS = new long[] {
            4284374246L, 4278879487L, 4281381063L, 4281648985L,
            4294942474L, 4294927490L, 4290730738L, 4287532691L
    };

    public final long[] getLETTER_COLORS() {
        return LETTER_COLORS;
    }

    /**
     * A site is on if picked by id or if all its domains fall under enabled suffixes.
     */
    public final boolean isOn(BypassSite site, Collection<String> selectedSiteIds, List<String> tlds) {
        Intrinsics.checkNotNullParameter(site, "site");
        Intrinsics.checkNotNullParameter(selectedSiteIds, "selectedSiteIds");
        Intrinsics.checkNotNullParameter(tlds, "tlds");
        return selectedSiteIds.contains(site.getId()) || this.coveringTld(site, tlds) != null;
    }

    /**
     * Uses the first letter or digit after trimming, uppercased. Example: "-1x.com" gives "1", and
     * a string with none gives "?".
     */
    public final String letter(String domain) {
        Intrinsics.checkNotNullParameter(domain, "domain");
        String trimmed = StringsKt.trim(domain).toString();
        Character ch = null;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                ch = c;
                break;
            }
        }
        return ch == null ? "?" : String.valueOf(Character.toUpperCase(ch.charValue()));
    }

    public final int letterColor(String domain) {
        Intrinsics.checkNotNullParameter(domain, "domain");
        String dom = domain.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(dom, "toLowerCase(...)");
        // unsigned 32-bit string hash picks a stable colour per domain
        long h = 0L;
        for (int i = 0; i < dom.length(); i++) {
            // Masking after each step keeps h within 0 to 2^32-1, so the modulo is never negative.
            // Example: "ab" gives 97, then 97*31+98=3105, and 3105%8=1.
            h = (h * 31 + dom.charAt(i)) & 0xFFFFFFFFL;
        }
        return (int) LETTER_COLORS[(int) (h % LETTER_COLORS.length)];
    }

    /**
     * Returns the first listed domain even if blank, or "" when there are none.
     */
    public final String mainDomain(BypassSite site) {
        Intrinsics.checkNotNullParameter(site, "site");
        List<String> domains = site.getDomains();
        String first = domains != null ? (String) CollectionsKt.firstOrNull(domains) : null;
        return first == null ? "" : first;
    }

    public final String normalizeInput(String str) {
        if (str != null) {
            String trimmed = StringsKt.trim(str).toString();
            String lower = trimmed.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
            int proto = StringsKt.indexOf(lower, "://", 0, false);
            if (proto >= 0) {
                lower = lower.substring(proto + 3);
                Intrinsics.checkNotNullExpressionValue(lower, "substring(...)");
            }
            String noSlash = StringsKt.substringBefore(lower, '/', lower);
            String noQuery = StringsKt.substringBefore(noSlash, '?', noSlash);
            String noFragment = StringsKt.substringBefore(noQuery, '#', noQuery);
            String host = StringsKt.substringAfter(noFragment, '@', noFragment);
            // bracketed IPv6 hosts keep their colons
            String result = StringsKt.trim(StringsKt.trim(
                    !StringsKt.startsWith(host, "[", false)
                            ? StringsKt.substringBefore(host, ':', host)
                            : host).toString(), new char[]{'.'});
            while (StringsKt.startsWith(result, "*.", false)) {
                result = StringsKt.removePrefix(result, "*.");
            }
            return StringsKt.trim(StringsKt.startsWith(result, "www.", false)
                    ? StringsKt.removePrefix(result, "www.")
                    : result, new char[]{'.'});
        }
        return "";
    }

    /**
     * A root-relative path gets the origin, minus trailing slashes, prepended. Example: origin
     * "O/" and "/i/a.png" give "O/i/a.png". Protocol-relative "//" paths, absolute URLs not under
     * that origin, and blank input return null.
     */
    public final String resolveIconUrl(String iconUrl, String apiOrigin) {
        Intrinsics.checkNotNullParameter(apiOrigin, "apiOrigin");
        String trimmed = iconUrl == null ? null : StringsKt.trim(iconUrl).toString();
        if (trimmed == null)
            trimmed = "";

        if (trimmed.length() != 0) {
            if (StringsKt.startsWith(trimmed, "/", false) && !StringsKt.startsWith(trimmed, "//", false))
                return StringsKt.trimEnd(apiOrigin, new char[]{'/'}) + trimmed;
            if (StringsKt.startsWith(trimmed, StringsKt.trimEnd(apiOrigin, new char[]{'/'}) + "/", false))
                return trimmed;
        }
        return null;
    }

    public final List<BypassSite> sorted(
            List<BypassSite> sites,
            Collection<String> selectedSiteIds,
            List<String> tlds
    ) {
        Intrinsics.checkNotNullParameter(sites, "sites");
        Intrinsics.checkNotNullParameter(selectedSiteIds, "selectedSiteIds");
        Intrinsics.checkNotNullParameter(tlds, "tlds");

        // withIndex carries each site's input position for the final tie-break.
        Iterable indexed = CollectionsKt.withIndex(sites);
        final Comparator byOnSelection = new Comparator() {
            @Override
            public final int compare(Object object, Object object2) {
                // On sites map to 0 and off sites to 1, so on sites sort first.
                Integer off = 1;
                Integer on = 0;
                IndexedValue first = (IndexedValue) object;
                BypassSites bypassSites = BypassSites.INSTANCE;
                return ComparisonsKt.compareValues(
                        bypassSites.isOn((BypassSite) first.getValue(), selectedSiteIds, tlds) ? on : off,
                        bypassSites.isOn((BypassSite) ((IndexedValue) object2).getValue(), selectedSiteIds, tlds) ? on : off);
            }
        };
        final Comparator byOnSelectionThenOrder = new Comparator() {
            @Override
            public final int compare(Object object, Object object2) {
                // A missing order counts as Integer.MAX_VALUE, so unordered sites follow ordered
                // ones.
                Integer last = Integer.MAX_VALUE;
                int compare = byOnSelection.compare(object, object2);
                if (compare != 0)
                    return compare;

                Integer order = ((BypassSite) ((IndexedValue) object).getValue()).getOrder();
                Integer firstOrder = order == null ? last : order;
                Integer order2 = ((BypassSite) ((IndexedValue) object2).getValue()).getOrder();
                return ComparisonsKt.compareValues(firstOrder, order2 != null ? order2 : last);
            }
        };
        Comparator byPosition = new Comparator() {
            @Override
            public final int compare(Object object, Object object2) {
                int compare = byOnSelectionThenOrder.compare(object, object2);
                if (compare != 0)
                    return compare;

                // Falling back to the input index keeps the result deterministic when on-state and
                // order tie.
                return ComparisonsKt.compareValues(((IndexedValue) object).getIndex(), ((IndexedValue) object2).getIndex());
            }
        };

        Iterable sortedEntries = (Iterable) CollectionsKt.sortedWith(indexed, byPosition);
        ArrayList<BypassSite> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedEntries, 10));
        for (Object item : sortedEntries) {
            IndexedValue entry = (IndexedValue) item;
            result.add((BypassSite) entry.getValue());
        }
        return result;
    }
}
