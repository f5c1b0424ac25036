/*
 * Serves three roles chosen by constructor: an OkHttp Dns wrapping a delegate resolver held in
 * target, a Glide DataRewinder over a marked buffered stream, and a notification-history store
 * backed by SharedPreferences with a lazily built singleton. Each role casts target to its own
 * type, so calling a method meant for another role fails with ClassCastException. DNS lookups
 * merge pinned IPs from ApiHostsDocument with the delegate's answers. For configured or baked
 * hosts they then race TCP connections and cache the winner in HostRaceCache so later lookups
 * reorder around it.
 */
package app.core;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import android.content.Context;
import android.content.SharedPreferences;

import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PinnedDns implements Dns, DataRewinder {

	public final static Object LOCK = new Object();

	public volatile static PinnedDns sInstance;

	/**
	 * Holds the delegate Dns, the buffered stream, or the SharedPreferences, depending on which
	 * constructor ran.
	 */
	public Object target;

	/**
	 * Tag passed in by the caller; the stream constructor sets 28 and getInstance passes 0.
	 */
	public final int kind;

	public PinnedDns(Object target, int t) {
		kind = t;
		this.target = target;
	}

	public PinnedDns(InputStream inputStream, ArrayPool bitmapPool) {
		kind = 28;
		RecyclableBufferedInputStream stream = new RecyclableBufferedInputStream(inputStream, bitmapPool);
		target = stream;
		// A readlimit of 5242880 bytes (5 MiB) lets rewindAndGet reset to the start as long as no
		// more than that has been read since.
		stream.mark(5242880);
	}

	public PinnedDns(Context context, int t) {
		kind = t;
		SharedPreferences prefs = context.getSharedPreferences("notification_history", Context.MODE_PRIVATE);
		this.target = prefs;
	}

	/**
	 * Double-checked locking on the volatile sInstance builds at most one instance, and it keeps
	 * the application context's preferences so no activity is retained.
	 */
	public static PinnedDns getInstance(Context context) {
		PinnedDns instance = sInstance;
		if (instance == null) {
			synchronized (LOCK) {
				instance = sInstance;
				if (instance == null) {
					instance = new PinnedDns(context.getApplicationContext(), 0);
					sInstance = instance;
				}
			}
		}
		return instance;
	}

	@Override
	public final Object rewindAndGet() throws IOException {
		RecyclableBufferedInputStream stream = (RecyclableBufferedInputStream) target;
		stream.reset();
		return stream;
	}

	/**
	 * Any throwable, checked or not, escapes unchanged through rethrow.
	 */
	@Override
	public final List<InetAddress> lookup(String string) {
		try {
			Dns dns = (Dns) target;
			HostEntry config = ApiHostsDocument.INSTANCE.findHost(string);
			// An entry whose ips list is empty is not merged, yet it still counts as configured at
			// the check after the merge.
			HostEntry hostEntry = config != null && !config.ips.isEmpty() ? config : null;

			List results;

			if (hostEntry == null) {
				results = dns.lookup(string);
			} else {
				Iterator it = hostEntry.ips.iterator();
				ArrayList pinned = new ArrayList();
				while (it.hasNext()) {
					String host = (String) it.next();
					Object byName;
					try {
						byName = InetAddress.getByName(host);
					} catch (Throwable th) {
						byName = ResultKt.createFailure(th);
					}
					// An unresolvable pinned IP is dropped rather than failing the whole lookup.
					if (byName instanceof Result.Failure) {
						byName = null;
					}
					InetAddress address = (InetAddress) byName;
					if (address != null) {
						pinned.add(address);
					}
				}
				Object resolved;
				try {
					resolved = dns.lookup(string);
				} catch (Throwable th2) {
					resolved = ResultKt.createFailure(th2);
				}
				// A failing delegate becomes an empty list, so pinned addresses alone can still
				// answer.
				if (resolved instanceof Result.Failure) {
					resolved = EmptyList.INSTANCE;
				}
				List resolvedList = (List) resolved;
				ApiHostFailoverInterceptor interceptor = ApiHostFailoverInterceptor.INSTANCE;
				Collection merged;
				// Baked hosts put pinned addresses first, and other hosts keep the delegate's
				// order with pinned ones appended. For example, pinned [A] and resolved [B, A]
				// give [A, B] for a baked host and [B, A] otherwise, after distinct.
				if (ApiHostFailoverInterceptor.isBakedHost(string)) {
					merged = CollectionsKt.plus(pinned, (Collection) resolvedList);
				} else {
					merged = CollectionsKt.plus((Iterable) resolvedList, pinned);
				}
				Collection distinct = (Collection) CollectionsKt.distinct(merged);
				// If both sources came up empty, the delegate is asked again so its own answer or
				// exception decides the result.
				results = (List) (distinct.isEmpty() ? dns.lookup(string) : distinct);
			}
			// Hosts that are neither configured nor baked skip racing and caching.
			if (config == null) {
				ApiHostFailoverInterceptor interceptor = ApiHostFailoverInterceptor.INSTANCE;
				if (!ApiHostFailoverInterceptor.isBakedHost(string)) {
					return results;
				}
			}
			ConcurrentHashMap concurrentHashMap = HostRaceCache.cache;
			long currentTimeMillis = System.currentTimeMillis();
			ConcurrentHashMap concurrentHashMap2 = HostRaceCache.cache;
			// With fewer than two addresses there is nothing to race.
			if (results.size() >= 2) {
				// Locale.ROOT lowercasing makes host names that differ only in case share one
				// cache entry, whatever the device locale.
				String key = string.toLowerCase(Locale.ROOT);
				Pair cached = (Pair) concurrentHashMap2.get(key);
				if (cached != null) {
					InetAddress cachedAddress = (InetAddress) cached.getFirst();
					// A cached winner is reused only before its expiry and only while it is still
					// among this lookup's addresses.
					if (currentTimeMillis < ((Number) cached.getSecond()).longValue() && results.contains(cachedAddress)) {
						return HostRaceCache.moveToFront(results, cachedAddress);
					}
				}
				// race a connection to every address and keep the first one that connects
				ExecutorCompletionService service = new ExecutorCompletionService(HostRaceCache.executor);
				ArrayList sockets = new ArrayList(CollectionsKt.collectionSizeOrDefault(results, 10));
				for (InetAddress address : (List<InetAddress>) results) {
					sockets.add(new Socket());
				}
				ArrayList futures = new ArrayList(CollectionsKt.collectionSizeOrDefault(results, 10));
				int index = 0;
				for (Object address : results) {
					// Each task receives the shared socket list and its own index into it.
					futures.add(service.submit(new ConnectTask(sockets, index, (InetAddress) address)));
					index++;
				}
				long nanoTime = System.nanoTime();
				// The 2500 ms bound covers the whole race across all polls, not each address.
				long toNanos = TimeUnit.MILLISECONDS.toNanos(2500L);
				InetAddress winner = null;
				// errors on closing are swallowed unless the race timed out or found a winner
				boolean closeQuietly = true;
				try {
					long deadline = toNanos + nanoTime;
					int size = results.size();
					int attempt = 0;
					// Each completed future that failed or returned null uses up one attempt, and
					// after size attempts no address has connected.
					while (attempt < size) {
						long remaining = deadline - System.nanoTime();
						if (remaining <= 0L) {
							closeQuietly = false;
							break;
						}
						Future future;
						try {
							future = service.poll(remaining, TimeUnit.NANOSECONDS);
						} catch (InterruptedException e) {
							// Restores the interrupt status so callers can see it, and the race
							// ends with no winner.
							Thread.currentThread().interrupt();
							break;
						}
						if (future == null) {
							closeQuietly = false;
							break;
						}
						Object result;
						try {
							result = (InetAddress) future.get();
						} catch (Throwable e) {
							result = ResultKt.createFailure(e);
						}
						if (result instanceof Result.Failure) {
							result = null;
						}
						winner = (InetAddress) result;
						if (winner != null) {
							closeQuietly = false;
							break;
						}
						attempt++;
					}
				} finally {
					// Cancelling with interruption stops tasks still running once a winner,
					// timeout or interrupt ends the race.
					for (Future future : (ArrayList<Future>) futures) {
						future.cancel(true);
					}
					for (Socket socket : (ArrayList<Socket>) sockets) {
						if (closeQuietly) {
							try {
								socket.close();
							} catch (Throwable e) {
								ResultKt.createFailure(e);
							}
						} else {
							socket.close();
						}
					}
				}
				if (winner != null) {
					// The winner is cached for 300000 ms (five minutes), so if it is found at time
					// T, lookups before T+300000 skip the race.
					Long expiresAt = currentTimeMillis + 300000L;
					concurrentHashMap2.put(key, new Pair(winner, expiresAt));
					winner.getHostAddress();
					results.size();
					results = HostRaceCache.moveToFront(results, winner);
				}
			}
			return results;
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	@Override
	public final void cleanup() {
		((RecyclableBufferedInputStream) target).release();
	}

	/**
	 * Reads the JSON array stored under "notifications". If the key is missing or any element
	 * fails to parse, the result is an empty list, never a partial one.
	 */
	public final List getNotifications() {
		SharedPreferences prefs = (SharedPreferences) target;
		String raw = prefs.getString("notifications", null);
		if (raw != null) {
			try {
				JSONArray arr = new JSONArray(raw);
				ArrayList list = new ArrayList();
				int count = arr.length();
				for (int index = 0; index < count; index++) {
					JSONObject jsonObject = arr.getJSONObject(index);
					list.add(NotificationRecord.fromJson(jsonObject));
				}
				return list;
			} catch (Exception ignored) {
			}
		}
		return EmptyList.INSTANCE;
	}

	/**
	 * Overwrites the stored list, writing the message under "body" and null deep link or campaign
	 * id as empty strings. commit() writes synchronously on the calling thread.
	 */
	public final void saveNotifications(List list) {
		try {
			JSONArray jsonArray = new JSONArray();
			Iterator it = list.iterator();
			while (it.hasNext()) {
				NotificationRecord model = (NotificationRecord) it.next();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", model.getId());
				jsonObject.put("title", model.getTitle());
				jsonObject.put("body", model.getMessage());
				jsonObject.put("timestamp", model.getTimestamp());
				jsonObject.put("isRead", model.isRead());
				String str = model.getDeepLinkUrl();
				if (str == null) {
					str = "";
				}
				jsonObject.put("deepLink", str);
				String str2 = model.getCampaignId();
				if (str2 == null) {
					str2 = "";
				}
				jsonObject.put("campaignId", str2);
				jsonArray.put(jsonObject);
			}
			((SharedPreferences) this.target).edit().putString("notifications", jsonArray.toString()).commit();
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	/**
	 * Throws any Throwable without wrapping by casting to an inferred unchecked type; the
	 * RuntimeException return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
		throw (T) th;
	}

}
