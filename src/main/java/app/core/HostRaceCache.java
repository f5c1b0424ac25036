package app.core;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Winners of PinnedDns' connect races: lowercased host to Pair(address, expiry ms), and the pool the races run on. */
public final class HostRaceCache {
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();

    public static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "dns-race");
        thread.setDaemon(true);
        return thread;
    });

    /** The addresses with [first] moved to the front, the others keeping their order. */
    public static List moveToFront(List addresses, InetAddress first) {
        ArrayList ordered = new ArrayList(addresses.size());
        ordered.add(first);
        for (Object address : addresses) {
            if (!first.equals(address)) {
                ordered.add(address);
            }
        }
        return ordered;
    }
}
