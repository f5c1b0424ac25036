/*
 * Routes OkHttp calls aimed at the primary API host across an ordered list of candidate hosts. The
 * list is the primary plus fallbacks from the hosts document and the baked list, with a remembered
 * working host moved to the front until it expires. configure installs the pinner, the DNS wrapper
 * and the interceptors. intercept then either races the candidates for requests that can be
 * repeated, or tries them one after another. Hosts that need TLS 1.2 run on a derived client, and
 * those calls are tagged with ProxyProbe so they pass back through intercept untouched. Static
 * state is shared by every client configured here: the override host, the report throttles and the
 * derived-client cache.
 */
package app.core;

import kotlin.text.StringsKt;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import android.util.Log;

import com.dalrinia.vpn.subscription.DroppedConnectionRetry;
import com.dalrinia.vpn.subscription.IdempotentRequest;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.internal.connection.RealCall;

/**
 * Sends API requests for the primary host to fallback hosts when it fails, racing them for
 * idempotent requests and trying them one after another otherwise.
 */
public final class ApiHostFailoverInterceptor implements Interceptor {

    /**
     * intercept and configure use this one instance. All state below is static, so every
     * configured client shares the same override host, throttles and client cache.
     */
    public static final ApiHostFailoverInterceptor INSTANCE = new ApiHostFailoverInterceptor();

    /**
     * Connection specs for hosts that need TLS 1.2. withLegacyTls and intercept compare a client's
     * specs with this exact list to tell whether the client is already the derived one.
     */
    public static final List<ConnectionSpec> connectionSpecs;

    /**
     * One slot holding the last reported race winner (or "race_none") and its report time in ms.
     * The array itself is the lock that reportRace synchronizes on.
     */
    public static final Pair[] raceSlot;

    /**
     * addPins attaches all of these to every baked host, and CertificatePinner accepts a host when
     * any one of its pins matches.
     */
    public static final List<String> pins = CollectionsKt.listOf("sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=", "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=", "sha256/sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=");

    /**
     * Throttle state for reportHost: the lowercased host maps to a Pair of the last reported
     * reason and its time in ms. It is guarded by synchronizing on the map itself.
     */
    public static final HashMap<String, Pair> pinnedHosts = new HashMap<>();

    /**
     * Host preferred over the primary until overrideExpiry, an epoch-ms deadline. Only
     * rememberHost writes these two fields, and candidateHosts reads them.
     */
    public static volatile String overrideHost = null;
    public static volatile long overrideExpiry = 0;

    /**
     * Receives both the per-host results from reportHost and the race summaries from reportRace
     * under the event name "api_host_result".
     */
    public static volatile CriticalReporter logger = new CriticalReporter(0);

    /**
     * Derived TLS 1.2 clients keyed by their base client, so each base client is copied once. The
     * weak keys let an entry go once its base client is no longer strongly reachable. Guarded by
     * synchronizing on the map.
     */
    public static final WeakHashMap<OkHttpClient, OkHttpClient> tlsClients = new WeakHashMap<>();

    static {
        // Starting from MODERN_TLS keeps its cipher suites and narrows only the protocol list to
        // TLS 1.2. CLEARTEXT is added so plain-http URLs keep working on the derived client.
        ConnectionSpec legacyTls = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build();
        connectionSpecs = CollectionsKt.listOf(legacyTls, ConnectionSpec.CLEARTEXT);
        raceSlot = new Pair[]{null};
    }

    /**
     * Pins each host in the baked list (StringTable.valueH) with every entry of pins. The primary
     * is pinned here only if it also appears in that list.
     */
    public static void addPins(CertificatePinner.Builder builder) {
        for (String host : (List<String>) StringTable.valueH.getValue()) {
            for (String str : pins) {
                builder.add(host, str);
            }
        }
    }

    /**
     * Document hosts come first, then the baked list. Each entry is trimmed, blanks and the
     * primary (in any case) are dropped, and duplicates are removed ignoring case, keeping the
     * first spelling. Example: document [" H1", "P"], baked ["h1", "h2"] and primary "p" trim to
     * ["H1","P","h1","h2"], filter to ["H1","h1","h2"] and dedupe to ["H1","h2"].
     */
    public static ArrayList fallbackHosts() {
        String primary = StringTable.primaryHost();
        List list = (List) StringTable.valueH.getValue();
        Iterable hosts = (Iterable) ApiHostsDocument.getHosts(ApiHostsDocument.INSTANCE);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(hosts, 10));
        Iterator it = hosts.iterator();
        while (it.hasNext()) {
            arrayList.add(((HostEntry) it.next()).host);
        }
        ArrayList merged = (ArrayList) CollectionsKt.plus(arrayList, (Collection) list);
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(merged, 10));
        Iterator it2 = merged.iterator();
        while (it2.hasNext()) {
            arrayList2.add(StringsKt.trim((CharSequence) it2.next()).toString());
        }
        ArrayList arrayList3 = new ArrayList();
        for (Object obj : arrayList2) {
            String str = (String) obj;
            if (str.length() > 0 && !str.equalsIgnoreCase(primary)) {
                arrayList3.add(obj);
            }
        }
        HashSet hashSet = new HashSet();
        ArrayList arrayList4 = new ArrayList();
        for (Object obj : arrayList3) {
            String lowerCase = ((String) obj).toLowerCase(Locale.ROOT);
            if (hashSet.add(lowerCase)) {
                arrayList4.add(obj);
            }
        }
        return arrayList4;
    }

    /**
     * Reads the override and the clock at call time, so an expired override no longer reorders the
     * hosts. The parameter is not used.
     */
    public static ArrayList candidateHosts(ApiHostFailoverInterceptor apiHostFailoverInterceptor) {
        long jCurrentTimeMillis = System.currentTimeMillis();
        return orderHosts(StringTable.primaryHost(), fallbackHosts(), overrideHost, overrideExpiry, jCurrentTimeMillis);
    }

    /**
     * Returns the cached TLS 1.2 variant only for hosts that needsLegacyTls selects. Every other
     * host gets the client unchanged.
     */
    public static OkHttpClient clientFor(OkHttpClient okHttpClient, String str) {
        if (needsLegacyTls(str)) {
            return withLegacyTls(okHttpClient);
        }
        return okHttpClient;
    }

    /**
     * Static shortcut with the same effect as withFailover: the shared instance with the system
     * resolver.
     */
    public static OkHttpClient.Builder configureDefault(OkHttpClient.Builder builder) {
        return INSTANCE.configure(builder, Dns.SYSTEM);
    }

    /**
     * Compares ignoring case against the primary and each baked entry. Hosts known only from the
     * hosts document give false.
     */
    public static boolean isBakedHost(String str) {
        if (StringsKt.equals(str, StringTable.primaryHost(), true)) {
            return true;
        }
        for (String baked : (List<String>) StringTable.valueH.getValue()) {
            if (StringsKt.equals(baked, str, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks at most 8 levels of the cause chain, which also bounds the loop if causes refer back
     * to each other. It matches peer-verification and certificate exceptions, or a handshake
     * exception whose message contains "Trust anchor" in any case.
     */
    public static boolean isCertificateFailure(IOException iOException) {
        Throwable cause = iOException;
        int i = 0;
        while (true) {
            if (cause == null || i >= 8) {
                return false;
            }
            if ((cause instanceof SSLPeerUnverifiedException) || (cause instanceof CertificateException)) {
                return true;
            }
            if (cause instanceof SSLHandshakeException) {
                String message = ((SSLHandshakeException) cause).getMessage();
                if (message != null && StringsKt.contains((CharSequence) message, (CharSequence) "Trust anchor", true)) {
                    return true;
                }
            }
            cause = cause.getCause();
            i++;
        }
    }

    /**
     * drainQueue runs first so the race is marked finished and already queued responses are
     * closed. Then every started call is cancelled, with any exception from cancel swallowed so
     * the remaining calls are still cancelled.
     */
    public static final void cancelAll(LinkedHashMap linkedHashMap, Object obj, Ref.BooleanRef booleanHolder, LinkedBlockingQueue linkedBlockingQueue) {
        drainQueue(obj, booleanHolder, linkedBlockingQueue);
        Collection collectionValues = linkedHashMap.values();
        for (Call call : (Collection<Call>) collectionValues) {
            try {
                call.cancel();
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
        }
    }

    /**
     * Registers a fresh AttemptState under the host; classifyFailure later reads its connected
     * flag for this host. Only the URL host is rewritten. The ProxyProbe tag makes intercept pass
     * the attempt straight through, and the PinningTag comes from raceConfig per host. The call is
     * stored under its host in insertion order, which cancelAll and the race report rely on. The
     * callback then feeds a (host, result) pair into the shared queue.
     */
    public static final void startAttempt(HashMap hashMap, Request request, RaceConfig raceConfig, LinkedHashMap linkedHashMap, Object obj, Ref.BooleanRef booleanHolder, LinkedBlockingQueue linkedBlockingQueue, String str, OkHttpClient okHttpClient) {
        AttemptState attemptState = new AttemptState();
        hashMap.put(str, attemptState);
        Request requestBuild = request.newBuilder().url(request.url().newBuilder().host(str).build()).tag(ProxyProbe.class, ProxyProbe.MARKER).tag(AttemptState.class, attemptState).tag(PinningTag.class, (PinningTag) raceConfig.pinningTag.invoke(str)).build();
        // raceConfig decides per host whether TLS 1.2 is needed; when it is, the derived client
        // comes from the tlsClients cache.
        OkHttpClient okHttpClientWithLegacyTls = ((Boolean) raceConfig.useLegacyTls.invoke(str)).booleanValue() ? withLegacyTls(okHttpClient) : okHttpClient;
        Call call = okHttpClientWithLegacyTls.newCall(requestBuild);
        linkedHashMap.put(str, call);
        FirebasePerfOkHttpClient.enqueue(call, new ResponseCallback(obj, booleanHolder, linkedBlockingQueue, str));
    }

    // Marks the race as finished and closes any responses that arrived too late.
    public static final void drainQueue(Object obj, Ref.BooleanRef booleanHolder, LinkedBlockingQueue linkedBlockingQueue) {
        // The flag is set and the queue emptied while holding the lock that is also handed to each
        // ResponseCallback, so both steps happen as one step for any other holder of that lock.
        synchronized (obj) {
            booleanHolder.element = true;
            while (true) {
                Pair pair = (Pair) linkedBlockingQueue.poll();
                if (pair == null) {
                    return;
                }
                // A failure result becomes null here, so only real responses are closed.
                Object value = ((ErrorCheckKt) pair.getSecond()).value;
                if (value instanceof Result.Failure) {
                    value = null;
                }
                Response response = (Response) value;
                if (response != null) {
                    response.close();
                }
            }
        }
    }

    // Keeps using a working fallback host for 30 minutes; reaching the default host clears it.
    public static void rememberHost(ApiHostFailoverInterceptor apiHostFailoverInterceptor, String str) {
        long jCurrentTimeMillis = System.currentTimeMillis();
        // orderHosts without an override always lists the primary first, so this test asks whether
        // str is the primary. Reaching the primary drops any override.
        if (str.equalsIgnoreCase((String) CollectionsKt.first(orderHosts(StringTable.primaryHost(), fallbackHosts(), null, 0L, 0L)))) {
            overrideHost = null;
            overrideExpiry = 0L;
            return;
        }
        // The log appears only when the preferred host changes; another success on the same host
        // just pushes the expiry forward.
        if (!str.equalsIgnoreCase(overrideHost)) {
            Log.w("ApiHostFailover", "API host switched to ".concat(str));
        }
        overrideHost = str;
        // 1800000 ms is 30 minutes, counted from this success.
        overrideExpiry = jCurrentTimeMillis + 1800000L;
    }

    // Reports each host and reason at most once per 30 minutes.
    public static void reportHost(ApiHostFailoverInterceptor apiHostFailoverInterceptor, String str, String str2) {
        long jCurrentTimeMillis = System.currentTimeMillis();
        // Lowercasing makes "H1" and "h1" share one throttle entry. A different reason for the
        // same host is reported at once and replaces the entry. Example: "ok" at 0 min is sent,
        // "ok" at 10 min is skipped, "dns" at 11 min is sent.
        String lowerCase = str.toLowerCase(Locale.ROOT);
        HashMap<String, Pair> map = pinnedHosts;
        synchronized (map) {
            Pair pair = map.get(lowerCase);
            if (pair != null && Objects.equals(pair.getFirst(), str2) && jCurrentTimeMillis - ((Number) pair.getSecond()).longValue() < 1800000L) {
                return;
            }
            map.put(lowerCase, new Pair(str2, Long.valueOf(jCurrentTimeMillis)));
        }
        String str3;
        // Baked hosts always report source "baked". Other hosts report the hosts document's
        // current source after ensureLoaded, or "baked" when there is none.
        if (!isBakedHost(str)) {
            ApiHostsDocument.INSTANCE.ensureLoaded();
            str3 = ApiHostsDocument.currentSource;
            if (str3 == null) {
                str3 = "baked";
            }
        } else {
            str3 = "baked";
        }
        // The document version is attached only for non-baked hosts, and only when a document is
        // loaded; otherwise "v" is null.
        boolean zBaked = isBakedHost(str);
        Long lValueOf = null;
        if (!zBaked) {
            ApiHostsDocument.INSTANCE.ensureLoaded();
            HostsDocument hostsDocument = ApiHostsDocument.currentDocument;
            if (hostsDocument != null) {
                lValueOf = hostsDocument.version;
            }
        }
        CriticalReporter criticalReporter = logger;
        // "tls" is "1.2" whenever needsLegacyTls holds for the host, and "1.3" otherwise.
        criticalReporter.report("api_host_result", str2, str, MapsKt.mapOf(new Pair("v", lValueOf), new Pair("source", str3), new Pair("tls", needsLegacyTls(str) ? "1.2" : "1.3")));
    }

    /**
     * A pin mismatch in the first 8 causes gives "pin", and any other certificate failure gives
     * "tls". After that only the top-level exception counts: unknown host gives "dns", socket
     * timeout "timeout", anything after connecting (z) "lost", refused or unroutable connect
     * "connect", other SSL errors "tls", and the rest "other". Example: a SocketTimeoutException
     * with z true is "timeout", because that test comes first.
     */
    public static String classifyFailure(IOException iOException, boolean z) {
        Throwable cause = iOException;
        int i = 0;
        while (true) {
            if (cause == null || i >= 8) {
                break;
            }
            if (cause instanceof SSLPeerUnverifiedException) {
                String message = ((SSLPeerUnverifiedException) cause).getMessage();
                if (message == null) {
                    message = "";
                }
                String lowerCase = message.toLowerCase(Locale.ROOT);
                // Only the "pin" test uses the lowercased message; "signed list" is matched
                // case-sensitively against the original.
                if (StringsKt.contains((CharSequence) lowerCase, (CharSequence) "pin", false) || StringsKt.contains((CharSequence) message, (CharSequence) "signed list", false)) {
                    return "pin";
                }
            }
            cause = cause.getCause();
            i++;
        }
        if (!isCertificateFailure(iOException)) {
            if (iOException instanceof UnknownHostException) {
                return "dns";
            }
            if (iOException instanceof SocketTimeoutException) {
                return "timeout";
            }
            if (z) {
                return "lost";
            }
            if (iOException instanceof ConnectException || iOException instanceof NoRouteToHostException) {
                return "connect";
            }
            if (!(iOException instanceof SSLException)) {
                return "other";
            }
        }
        return "tls";
    }

    // Reports a race result at most once per minute for the same winner.
    public static void reportRace(ApiHostFailoverInterceptor apiHostFailoverInterceptor, String str, long j, int i, ArrayList arrayList, int i2) {
        long jCurrentTimeMillis = System.currentTimeMillis();
        String host;
        if (str == null) {
            host = "race_none";
        } else {
            host = str;
        }
        Pair[] slot = raceSlot;
        synchronized (slot) {
            Pair pair = slot[0];
            // A repeat of the same winner within 60000 ms is skipped. A different winner, or none,
            // is reported at once and takes over the slot.
            if (pair != null && Objects.equals(pair.getFirst(), host) && jCurrentTimeMillis - ((Number) pair.getSecond()).longValue() < 60000L) {
                return;
            }
            slot[0] = new Pair(host, Long.valueOf(jCurrentTimeMillis));
        }
        CriticalReporter criticalReporter = logger;
        // The outcome is "ok" when a host won and "other" when none answered; in the latter case
        // the host field reads "race_none".
        String outcome = str != null ? "ok" : "other";
        // Only the first 16 "host:reason" entries are sent, joined with commas.
        String fails = CollectionsKt.joinToString(CollectionsKt.take(arrayList, 16), ",", "", "", -1, "...", null);
        criticalReporter.report("api_host_result", outcome, host, MapsKt.mapOf(new Pair("phase", "race"), new Pair("ms", Long.valueOf(j)), new Pair("tried", Integer.valueOf(i)), new Pair("tls12", Integer.valueOf(i2)), new Pair("fails", fails)));
    }

    /**
     * Arguments are the primary, the fallbacks, the override, its expiry and the current time,
     * both times in ms. Example: primary "P", fallbacks ["A","B"], override "b", expiry 1000 and
     * now 500 give ["b","P","A"]. With now at 1000 or later, the result is ["P","A","B"].
     */
    public static ArrayList orderHosts(String str, ArrayList list, String str2, long j, long j2) {
        // The primary comes first unless a valid override is moved ahead of it, and duplicates
        // are removed ignoring case, keeping the first spelling.
        ArrayList merged = (ArrayList) CollectionsKt.plus((Iterable) CollectionsKt.listOf(str), list);
        HashSet hashSet = new HashSet();
        ArrayList arrayList = new ArrayList();
        for (Object obj : merged) {
            String lowerCase = ((String) obj).toLowerCase(Locale.ROOT);
            if (hashSet.add(lowerCase)) {
                arrayList.add(obj);
            }
        }
        if (str2 != null) {
            // The override only applies while it has not expired and is still a known host.
            boolean listed = false;
            // The override counts only while the current time is still before its expiry.
            if (j2 < j && !arrayList.isEmpty()) {
                for (Object obj : arrayList) {
                    if (StringsKt.equals((String) obj, str2, true)) {
                        listed = true;
                        break;
                    }
                }
            }
            if (!listed) {
                str2 = null;
            }
            if (str2 != null) {
                Collection collection = (Collection) CollectionsKt.listOf(str2);
                ArrayList arrayList2 = new ArrayList();
                for (Object obj : arrayList) {
                    if (!StringsKt.equals((String) obj, str2, true)) {
                        arrayList2.add(obj);
                    }
                }
                // The override keeps the spelling it was stored with, not the list's spelling.
                return (ArrayList) CollectionsKt.plus(collection, (Iterable) arrayList2);
            }
        }
        return arrayList;
    }

    /**
     * Runs the request as a separate call on another client, so cancelling the outer call does not
     * reach it directly. The loop polls the outer call every 100 ms and cancels the inner call
     * itself.
     */
    public static Response executeWithTimeout(Interceptor.Chain chain, OkHttpClient okHttpClient, Request request) throws IOException {
        try {
            long jCurrentTimeMillis = System.currentTimeMillis();
            // Capacity 1 is enough because the single callback delivers one result.
            final LinkedBlockingQueue linkedBlockingQueue = new LinkedBlockingQueue(1);
            final Object obj = new Object();
            final Ref.BooleanRef booleanHolder = new Ref.BooleanRef();
            Call callNewCall = okHttpClient.newCall(request);
            FirebasePerfOkHttpClient.enqueue(callNewCall, new ResponseCallback(obj, booleanHolder, linkedBlockingQueue));
            while (true) {
                if (chain.call().isCanceled()) {
                    synchronized (obj) {
                        booleanHolder.element = true;
                        ErrorCheckKt errorCheckKt = (ErrorCheckKt) linkedBlockingQueue.poll();
                        if (errorCheckKt != null) {
                            Object value = errorCheckKt.value;
                            if (value instanceof Result.Failure) {
                                value = null;
                            }
                            Response response = (Response) value;
                            if (response != null) {
                                response.close();
                            }
                        }
                    }
                    callNewCall.cancel();
                    int iCallTimeoutMillis = okHttpClient.callTimeoutMillis();
                    // Example: with callTimeout 10000 ms, a cancel after 12000 ms throws
                    // InterruptedIOException("timeout"). A cancel after 3000 ms, or with no
                    // timeout set (0), throws IOException("Canceled").
                    throw (iCallTimeoutMillis <= 0 || System.currentTimeMillis() - jCurrentTimeMillis < ((long) iCallTimeoutMillis) ? new IOException("Canceled") : new InterruptedIOException("timeout"));
                }
                ErrorCheckKt errorCheckKt2 = (ErrorCheckKt) linkedBlockingQueue.poll(100L, TimeUnit.MILLISECONDS);
                if (errorCheckKt2 != null) {
                    Object value2 = errorCheckKt2.value;
                    Response response2 = (Response) (value2 instanceof Result.Failure ? null : value2);
                    if (response2 != null) {
                        return response2;
                    }
                    // Non-IO failures are wrapped, so callers only ever see IOException.
                    Throwable thUnwrap = ErrorCheckKt.unwrap(value2);
                    IOException iOException = thUnwrap instanceof IOException ? (IOException) thUnwrap : null;
                    if (iOException == null) {
                        iOException = new IOException(thUnwrap);
                    }
                    throw iOException;
                }
            }
        } catch (InterruptedException e) {
            throw rethrow(e);
        }
    }

    /**
     * The primary never needs TLS 1.2. Baked hosts and hosts listed in the hosts document do, and
     * any other host does not.
     */
    public static boolean needsLegacyTls(String str) {
        if (str.equalsIgnoreCase(StringTable.primaryHost())) {
            return false;
        }
        return isBakedHost(str) || ApiHostsDocument.INSTANCE.findHost(str) != null;
    }

    public static OkHttpClient withLegacyTls(OkHttpClient okHttpClient) {
        List<ConnectionSpec> list = okHttpClient.connectionSpecs();
        // A client that already uses exactly connectionSpecs is returned as is, so passing in a
        // derived client does not derive it again.
        if (Objects.equals(list, connectionSpecs)) {
            return okHttpClient;
        }
        WeakHashMap<OkHttpClient, OkHttpClient> weakHashMap = tlsClients;
        OkHttpClient okHttpClient2;
        synchronized (weakHashMap) {
            okHttpClient2 = weakHashMap.get(okHttpClient);
            if (okHttpClient2 == null) {
                okHttpClient2 = okHttpClient.newBuilder().connectionSpecs(connectionSpecs).build();
                weakHashMap.put(okHttpClient, okHttpClient2);
            }
        }
        return okHttpClient2;
    }

    /**
     * Baked hosts get no tag. Other hosts get a tag carrying their pins from the hosts document,
     * or an empty list when the host is unknown or has no pins.
     */
    public static PinningTag hostOverrideFor(String host) {
        if (isBakedHost(host)) {
            return null;
        }
        HostEntry hostEntryFindHost = ApiHostsDocument.INSTANCE.findHost(host);
        List hostPins = hostEntryFindHost != null ? hostEntryFindHost.pins : null;
        return new PinningTag(hostPins == null ? EmptyList.INSTANCE : hostPins);
    }

    /** Adds host failover and pinning to [builder] with the system resolver. */
    public final OkHttpClient.Builder withFailover(OkHttpClient.Builder builder) {
        return configure(builder, Dns.SYSTEM);
    }

    /**
     * The CertificatePinner is installed only when the baked list is non-empty. Network
     * interceptors run in the order added, so CertificatePinInterceptor runs before
     * ConnectionTagger. This instance is an application interceptor, so it sees each call once,
     * ahead of all network work.
     */
    public final OkHttpClient.Builder configure(OkHttpClient.Builder builder, Dns dns) {
        if (!((List) StringTable.valueH.getValue()).isEmpty()) {
            CertificatePinner.Builder builder2 = new CertificatePinner.Builder();
            addPins(builder2);
            builder.certificatePinner(builder2.build());
        }
        return builder.dns(new PinnedDns(dns, 6)).addNetworkInterceptor(CertificatePinInterceptor.INSTANCE).addInterceptor(this).addNetworkInterceptor(ConnectionTagger.INSTANCE);
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        try {
            Request request = chain.request();
            // The ProxyProbe tag marks requests this interceptor has already routed: race attempts
            // and TLS 1.2 re-executions, which go through a client carrying this same interceptor.
            // They proceed unchanged instead of being routed again.
            if (request.tag(ProxyProbe.class) != null) {
                return chain.proceed(request);
            }
            String primary = StringTable.primaryHost();
            Call call = chain.call();
            RealCall realCall = call instanceof RealCall ? (RealCall) call : null;
            // The client is only known when the call is OkHttp's RealCall. Without it, the TLS 1.2
            // switch and racing are skipped.
            OkHttpClient client = realCall != null ? realCall.getClient() : null;
            if (!StringsKt.equals(request.url().host(), primary, true)) {
                // A request for another host moves to the TLS 1.2 client only when that host needs
                // it and the current client is not already that client.
                if (client != null && needsLegacyTls(request.url().host()) && !Objects.equals(client.connectionSpecs(), connectionSpecs)) {
                    OkHttpClient legacyClient = clientFor(client, request.url().host());
                    Request requestBuild = request.newBuilder().tag(ProxyProbe.class, ProxyProbe.MARKER).build();
                    return executeWithTimeout(chain, legacyClient, requestBuild);
                }
                return chain.proceed(request);
            }
            ArrayList hosts = candidateHosts(this);
            // A lone candidate leaves nothing to fail over to, so the request proceeds normally.
            if (hosts.size() < 2) {
                return chain.proceed(request);
            }
            // Idempotency depends on the method and on whether the request carries the
            // IdempotentRequest tag.
            boolean zIsIdempotent = DroppedConnectionRetry.Companion.isIdempotent(request.method(), request.tag(IdempotentRequest.class) != null);
            if (zIsIdempotent) {
                RequestBody requestBodyBody = request.body();
                // A race sends the body to several hosts. One-shot bodies, and calls without a
                // known client, therefore use the sequential path below.
                if ((requestBodyBody == null || !requestBodyBody.isOneShot()) && client != null) {
                    // The first host starts alone; the others join after the race delay or after its first failure.
                    RaceConfig raceConfig = new RaceConfig();
                    long jCurrentTimeMillis = System.currentTimeMillis();
                    final LinkedBlockingQueue linkedBlockingQueue = new LinkedBlockingQueue();
                    LinkedHashMap linkedHashMap = new LinkedHashMap();
                    HashMap map = new HashMap();
                    // Only the later hosts use this copy with raceConfig.callTimeoutMs; the first
                    // host runs on the original client.
                    OkHttpClient okHttpClientBuild = client.newBuilder().callTimeout(raceConfig.callTimeoutMs, TimeUnit.MILLISECONDS).build();
                    final Object obj = new Object();
                    final Ref.BooleanRef booleanHolder = new Ref.BooleanRef();
                    startAttempt(map, request, raceConfig, linkedHashMap, obj, booleanHolder, linkedBlockingQueue, (String) hosts.get(0), client);
                    // i counts started attempts whose result has not yet been taken from the
                    // queue. z records whether the later hosts have started and
                    // jCurrentTimeMillis2 when they started. This list collects "host:reason"
                    // failures.
                    final ArrayList arrayList = new ArrayList();
                    long jCurrentTimeMillis2 = 0;
                    boolean z = false;
                    IOException iOException = null;
                    int i = 1;
                    while (!chain.call().isCanceled()) {
                        // Once raceDelayMs has passed since the first attempt, every remaining
                        // host starts together, and this happens only once.
                        if (!z && System.currentTimeMillis() - jCurrentTimeMillis >= raceConfig.raceDelayMs) {
                            jCurrentTimeMillis2 = System.currentTimeMillis();
                            for (String str : (List<String>) CollectionsKt.drop(hosts, 1)) {
                                startAttempt(map, request, raceConfig, linkedHashMap, obj, booleanHolder, linkedBlockingQueue, str, okHttpClientBuild);
                                i++;
                            }
                            z = true;
                        }
                        if (i != 0) {
                            // The 100 ms poll keeps the outer cancellation and the race delay
                            // checked while results are pending.
                            Pair pair = (Pair) linkedBlockingQueue.poll(100L, TimeUnit.MILLISECONDS);
                            if (pair == null) {
                                continue;
                            }
                            i--;
                            String str2 = (String) pair.getFirst();
                            Object value = ((ErrorCheckKt) pair.getSecond()).value;
                            Response response = (Response) (value instanceof Result.Failure ? null : value);
                            if (response != null) {
                                // Late responses already queued by other hosts are closed before
                                // those hosts' calls are cancelled.
                                drainQueue(obj, booleanHolder, linkedBlockingQueue);
                                LinkedHashMap linkedHashMap3 = new LinkedHashMap();
                                for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                                    if (!Objects.equals((String) entry.getKey(), str2)) {
                                        linkedHashMap3.put(entry.getKey(), entry.getValue());
                                    }
                                }
                                for (Call call2 : (Collection<Call>) linkedHashMap3.values()) {
                                    try {
                                        call2.cancel();
                                    } catch (Throwable th) {
                                        ResultKt.createFailure(th);
                                    }
                                }
                                raceConfig.onWinner.invoke(str2);
                                raceConfig.onOutcome.invoke(str2, "ok");
                                // A summary is sent only when the later hosts were started. A
                                // first host that answers before the delay produces no race
                                // report.
                                if (z) {
                                    Set setKeySet2 = linkedHashMap.keySet();
                                    ArrayList arrayList2 = new ArrayList();
                                    // Hosts still running when the winner answered count as cancelled.
                                    keys:
                                    for (Object obj2 : setKeySet2) {
                                        String str3 = (String) obj2;
                                        if (!Objects.equals(str3, str2)) {
                                            if (!arrayList.isEmpty()) {
                                                for (String fail : (ArrayList<String>) arrayList) {
                                                    if (StringsKt.startsWith(fail, str3 + ":", false)) {
                                                        continue keys;
                                                    }
                                                }
                                            }
                                            arrayList2.add(obj2);
                                        }
                                    }
                                    ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList2, 10));
                                    Iterator it5 = arrayList2.iterator();
                                    while (it5.hasNext()) {
                                        arrayList3.add(((String) it5.next()) + ":cancelled");
                                    }
                                    long jCurrentTimeMillis5 = System.currentTimeMillis() - jCurrentTimeMillis;
                                    int size2 = linkedHashMap.size();
                                    // Example: A, B and C all started, A failed with "timeout", B
                                    // won and C was still running. fails is then
                                    // ["C:cancelled","A:timeout"] and tried is 3.
                                    ArrayList allFails = (ArrayList) CollectionsKt.plus(arrayList3, arrayList);
                                    Set setKeySet3 = linkedHashMap.keySet();
                                    int i2;
                                    if (setKeySet3.isEmpty()) {
                                        i2 = 0;
                                    } else {
                                        Iterator it6 = setKeySet3.iterator();
                                        i2 = 0;
                                        while (it6.hasNext()) {
                                            String str4 = (String) it6.next();
                                            Function1 useLegacyTls = raceConfig.useLegacyTls;
                                            // Counts the started hosts that raceConfig sends over
                                            // TLS 1.2. The negative check only guards the int
                                            // counter against overflow.
                                            if ((Boolean) useLegacyTls.invoke(str4) && ++i2 < 0) {
                                                CollectionsKt.throwCountOverflow();
                                                throw null;
                                            }
                                        }
                                    }
                                    reportRace(this, str2, jCurrentTimeMillis5, size2, allFails, i2);
                                }
                                return response;
                            }
                            Throwable thUnwrap = ErrorCheckKt.unwrap(value);
                            iOException = thUnwrap instanceof IOException ? (IOException) thUnwrap : null;
                            if (iOException == null) {
                                iOException = new IOException(ErrorCheckKt.unwrap(value));
                            }
                            AttemptState attemptState = (AttemptState) map.get(str2);
                            // The connected flag from this host's AttemptState separates "lost"
                            // from "connect" in classifyFailure.
                            String reason = classifyFailure(iOException, attemptState != null && attemptState.connected);
                            raceConfig.onOutcome.invoke(str2, reason);
                            arrayList.add(str2 + ":" + reason);
                            raceConfig.onLog.invoke(request.url().encodedPath() + ": " + str2 + " failed (" + reason + ") in race=" + z);
                            // A certificate failure on any host ends the whole race and is thrown
                            // at once instead of waiting for the other hosts.
                            if (isCertificateFailure(iOException)) {
                                cancelAll(linkedHashMap, obj, booleanHolder, linkedBlockingQueue);
                                throw iOException;
                            }
                            // A first failure before the race delay starts the remaining hosts
                            // immediately rather than waiting out the delay.
                            if (!z) {
                                jCurrentTimeMillis2 = System.currentTimeMillis();
                                for (String str3 : (List<String>) CollectionsKt.drop(hosts, 1)) {
                                    startAttempt(map, request, raceConfig, linkedHashMap, obj, booleanHolder, linkedBlockingQueue, str3, okHttpClientBuild);
                                    i++;
                                }
                                z = true;
                            }
                            continue;
                        }
                        // i has reached 0, so every started attempt has reported a failure.
                        drainQueue(obj, booleanHolder, linkedBlockingQueue);
                        long jCurrentTimeMillis3 = System.currentTimeMillis() - jCurrentTimeMillis;
                        int size = linkedHashMap.size();
                        Set setKeySet = linkedHashMap.keySet();
                        int i2;
                        if (setKeySet.isEmpty()) {
                            i2 = 0;
                        } else {
                            Iterator it2 = setKeySet.iterator();
                            i2 = 0;
                            while (it2.hasNext()) {
                                String str = (String) it2.next();
                                Function1 useLegacyTls = raceConfig.useLegacyTls;
                                if ((Boolean) useLegacyTls.invoke(str) && ++i2 < 0) {
                                    CollectionsKt.throwCountOverflow();
                                    throw null;
                                }
                            }
                        }
                        reportRace(this, null, jCurrentTimeMillis3, size, arrayList, i2);
                        String encodedPath = request.url().encodedPath();
                        String fails = CollectionsKt.joinToString(arrayList, ", ", "", "", -1, "...", null);
                        long jCurrentTimeMillis4 = System.currentTimeMillis() - jCurrentTimeMillis2;
                        raceConfig.onLog.invoke(encodedPath + ": no API name answered (" + fails + "), race " + jCurrentTimeMillis4 + " ms");
                        // The last failure taken from the queue is thrown.
                        throw (iOException == null ? new IOException("no API host") : iOException);
                    }
                    // The outer call was cancelled. All attempts are stopped, and the exception is
                    // picked as in executeWithTimeout.
                    cancelAll(linkedHashMap, obj, booleanHolder, linkedBlockingQueue);
                    int iCallTimeoutMillis = client.callTimeoutMillis();
                    throw (iCallTimeoutMillis <= 0 || System.currentTimeMillis() - jCurrentTimeMillis < ((long) iCallTimeoutMillis) ? new IOException("Canceled") : new InterruptedIOException("timeout"));
                }
            }
            // Requests that cannot be raced try the hosts one after another.
            IOException iOException = null;
            Iterator iterator = hosts.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                int i1 = i + 1;
                String str = (String) iterator.next();
                AttemptState attemptState = new AttemptState();
                // Each try gets a fresh AttemptState and its host's PinningTag. No ProxyProbe tag
                // is needed here, because chain.proceed moves on to the later interceptors instead
                // of entering this one again.
                Request request1 = request.newBuilder().url(request.url().newBuilder().host(str).build()).tag(AttemptState.class, attemptState).tag(PinningTag.class, hostOverrideFor(str)).build();
                IOException iOException1;
                try {
                    Response response;
                    if (client != null && needsLegacyTls(str)) {
                        OkHttpClient legacyClient = clientFor(client, str);
                        Request request2 = request1.newBuilder().tag(ProxyProbe.class, ProxyProbe.MARKER).build();
                        response = executeWithTimeout(chain, legacyClient, request2);
                    } else {
                        response = chain.proceed(request1);
                    }
                    // A success makes this host the preferred one (or clears the override for the
                    // primary) and is reported as "ok".
                    rememberHost(this, str);
                    reportHost(this, str, "ok");
                    return response;
                } catch (IOException e) {
                    iOException1 = e;
                }
                // Failures caused by cancelling the outer call are not reported.
                if (!chain.call().isCanceled()) {
                    reportHost(this, str, classifyFailure(iOException1, attemptState.connected));
                }
                if (i < CollectionsKt.getLastIndex(hosts)) {
                    boolean connected = attemptState.connected;
                    RequestBody body = request.body();
                    boolean oneShot = body != null && body.isOneShot();
                    // The next host is tried only when all of these hold: the call was not
                    // cancelled, the body can be resent, the failure is not an interruption other
                    // than a socket timeout, it is not a certificate failure, and either no
                    // connection was made or the request is idempotent. Example: a non-idempotent
                    // request that lost its connection after connecting stops here, while one
                    // refused before connecting moves on.
                    if (!chain.call().isCanceled() && !oneShot
                            && (!(iOException1 instanceof InterruptedIOException) || iOException1 instanceof SocketTimeoutException)
                            && !isCertificateFailure(iOException1) && (!connected || zIsIdempotent)) {
                        String encodedPath = request.url().encodedPath();
                        String simpleName = iOException1.getClass().getSimpleName();
                        boolean connectedNow = attemptState.connected;
                        Object next = hosts.get(i1);
                        iOException = iOException1;
                        // The log names the failing host, the exception type, whether it had
                        // connected, and the next host to be tried.
                        Log.w("ApiHostFailover", encodedPath + ": " + str + " failed (" + simpleName + ", connected=" + connectedNow + ") \u2014 next " + next);
                        i = i1;
                        continue;
                    }
                }
                // Reached on the last host, or when a stop rule above applies; the failure is
                // rethrown unchanged.
                throw iOException1;
            }
            throw (iOException == null ? new IOException("no API host") : iOException);
        } catch (InterruptedException e) {
            throw rethrow(e);
        }
    }

    // Lets a checked exception pass through unchanged where it cannot be declared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
