package app.core;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.camera2.internal.compat.quirk.AeFpsRangeLegacyQuirk;
import androidx.camera.camera2.internal.compat.quirk.SmallDisplaySizeQuirk;
import androidx.work.impl.WorkDatabase_Impl;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.NoSuchPaddingException;

import okhttp3.Dns;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PinnedDns implements MenuCallback, Dns, Filter, MenuPresenterListener, FutureListener, AlgorithmPolicy, StreamRewinder, DataFetcher {

	public final static InfoFactories EMPTY_FACTORY = new InfoFactories(1);

	public final static DefaultFactory DEFAULT_FACTORY = new DefaultFactory(5);

	public final static Object LOCK = new Object();

	public volatile static PinnedDns sInstance;

	public Object target;

	public final int kind;

	public PinnedDns(Object target, int t) {
		kind = t;
		this.target = target;
	}

	public PinnedDns(int t) {
		kind = t;
		switch (t) {
		case 10:
			char[] chars = CharTables.CHARS;
			target = new ArrayDeque(0);
			break;
		case 18:
			GaloisField field = GaloisField.DEFAULT_FIELD;
			target = new Deferred(field, 7);
			break;
		case 20:
			target = (SmallDisplaySizeQuirk) DeviceQuirks.quirks.getQuirk(SmallDisplaySizeQuirk.class);
			break;
		case 22:
			target = DefaultValues.INSTANCE;
			break;
		case 25:
			break;
		default:
			InfoFactory factory;
			try {
				factory = (InfoFactory) Class.forName("com.google.crypto.tink.shaded.protobuf.DescriptorMessageInfoFactory").getDeclaredMethod("getInstance").invoke(null);
			} catch (Exception e) {
				factory = EMPTY_FACTORY;
			}
			InfoFactory[] factories = {InfoFactories.GENERATED, factory};
			CompositeInfoFactory composite = new CompositeInfoFactory();
			composite.factories = factories;
			Charset cs = TextEncoding.CHARSET;
			target = composite;
			break;
		}
	}

	public PinnedDns(Settings settings) {
		kind = 27;
		HashMap hashMap = new HashMap(settings.values);
		target = Collections.unmodifiableMap(hashMap);
	}

	public PinnedDns(InputStream inputStream, BitmapPool bitmapPool) {
		kind = 28;
		MarkableInputStream stream = new MarkableInputStream(inputStream, bitmapPool);
		target = stream;
		stream.mark(5242880);
	}

	public PinnedDns(final DataStore s) {
		kind = 5;
		final AeFpsRangeLegacyQuirk aeFpsRangeLegacyQuirk = (AeFpsRangeLegacyQuirk) s.getQuirk(AeFpsRangeLegacyQuirk.class);
		if (aeFpsRangeLegacyQuirk == null) {
			target = null;
		} else {
			target = aeFpsRangeLegacyQuirk.a;
		}
	}

	public PinnedDns(ActivityAsmoAuthBinding binding) {
		kind = 1;
		Context context = (Context) binding.context;
		String keysetName = (String) binding.keysetName;
		String realPreferenceFileName = (String) binding.prefName;

		if (keysetName == null) {
			throw new IllegalArgumentException("keysetName cannot be null");
		}

		Context applicationContext = context.getApplicationContext();
		if (realPreferenceFileName == null) {
			PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
		} else {
			applicationContext.getSharedPreferences(realPreferenceFileName, 0).edit();
		}
		this.target = (ImagePlane) binding.keysetManager;
	}

	public PinnedDns(CodedOutput output) {
		kind = 16;
		Checks.notNull(output, "output");
		target = output;
		output.writer = this;
	}

	public PinnedDns(CameraCaptureSession cameraCaptureSession, Handler handler) {
		kind = 12;
		this.target = Build.VERSION.SDK_INT >= 28 ? new SessionCompatApi28(cameraCaptureSession, null) : new InboundCounter(cameraCaptureSession, new SessionHandlerExecutor(handler));
	}

	public PinnedDns(CameraDevice cameraDevice, Handler handler) {
		kind = 13;
		int sdkInt = Build.VERSION.SDK_INT;
		target = sdkInt >= 28 ? new DeviceCompatApi28(Objects.requireNonNull(cameraDevice), null) : sdkInt >= 24 ? new DeviceCompatApi24(cameraDevice, new DeviceHandlerExecutor(handler)) : new CarouselBinding(cameraDevice, new DeviceHandlerExecutor(handler));
	}

	public PinnedDns(Context context, Uri uri) {
		kind = 24;
		target = context.getContentResolver().acquireUnstableContentProviderClient(uri);
	}

	public PinnedDns(Context context, int t) {
		kind = t;
		switch (t) {
		case 29:
			target = new ContextStore(context, 1);
			break;
		default:
			SharedPreferences prefs = context.getSharedPreferences("notification_history", Context.MODE_PRIVATE);
			this.target = prefs;
			break;
		}
	}

	@Override
	public final Cursor queryProvider(Uri uri, String[] projection, String[] selectionArgs) {
		ContentProviderClient contentProviderClient = (ContentProviderClient) target;
		if (contentProviderClient == null) {
			return null;
		}
		try {
			return contentProviderClient.query(uri, projection, "query = ?", selectionArgs, null, null);
		} catch (RemoteException e) {
			Log.w("FontsProvider", "Unable to query the content provider", e);
			return null;
		}
	}

	@Override
	public final Object create(String str) throws NoSuchAlgorithmException, NoSuchPaddingException {
		CipherFactory factory = (CipherFactory) target;
		String[] providerNames = new String[]{"GmsCore_OpenSSL", "AndroidOpenSSL"};
		ArrayList providers = new ArrayList();
		for (int i = 0; i < 2; i++) {
			Provider provider = Security.getProvider(providerNames[i]);
			if (provider != null) {
				providers.add(provider);
			}
		}
		Exception failure = null;
		for (Provider provider : (ArrayList<Provider>) providers) {
			try {
				return factory.newInstance(str, provider);
			} catch (Exception e) {
				if (failure == null) {
					failure = e;
				}
			}
		}
		return factory.newInstance(str, null);
	}

	public final void loadWorkProgress(HashMap hashMap) {
		Set keySet = hashMap.keySet();
		if (keySet.isEmpty()) {
			return;
		}
		if (hashMap.size() > 999) {
			DeviceIds.fetchInChunks(hashMap, new ChunkFetcher(this, 1));
			return;
		}
		StringBuilder builder = LogHelper.builderOf("SELECT `progress`,`work_spec_id` FROM `WorkProgress` WHERE `work_spec_id` IN (");
		int size = keySet.size();
		QueryStrings.appendPlaceholders(builder, size);
		builder.append(")");
		SqlQuery query = SqlQuery.acquire(size, builder.toString());
		int i = 1;
		Iterator it = keySet.iterator();
		while (it.hasNext()) {
			String str = (String) it.next();
			query.bindString(i, str);
			i++;
		}
		Cursor cursor = ForegroundServiceHelper.query((WorkDatabase_Impl) target, query, false);
		try {
			int column = AutoCloseableKt.columnIndex(cursor, "work_spec_id");
			if (column == -1) {
				return;
			}
			while (cursor.moveToNext()) {
				ArrayList arrayList = (ArrayList) hashMap.get(cursor.getString(column));
				if (arrayList != null) {
					byte[] blob = cursor.getBlob(0);
					DataConfig config = DataConfig.DEFAULT;
					arrayList.add(Utilities.fromByteArray(blob));
				}
			}
		} finally {
			cursor.close();
		}
	}

	public final void loadWorkTags(HashMap hashMap) {
		Set keySet = hashMap.keySet();
		if (keySet.isEmpty()) {
			return;
		}
		if (hashMap.size() > 999) {
			DeviceIds.fetchInChunks(hashMap, new ChunkFetcher(this, 0));
			return;
		}
		StringBuilder builder = LogHelper.builderOf("SELECT `tag`,`work_spec_id` FROM `WorkTag` WHERE `work_spec_id` IN (");
		int size = keySet.size();
		QueryStrings.appendPlaceholders(builder, size);
		builder.append(")");
		SqlQuery query = SqlQuery.acquire(size, builder.toString());
		int i = 1;
		Iterator it = keySet.iterator();
		while (it.hasNext()) {
			String str = (String) it.next();
			query.bindString(i, str);
			i++;
		}
		Cursor cursor = ForegroundServiceHelper.query((WorkDatabase_Impl) target, query, false);
		try {
			int column = AutoCloseableKt.columnIndex(cursor, "work_spec_id");
			if (column == -1) {
				return;
			}
			while (cursor.moveToNext()) {
				ArrayList arrayList = (ArrayList) hashMap.get(cursor.getString(column));
				if (arrayList != null) {
					arrayList.add(cursor.getString(0));
				}
			}
		} finally {
			cursor.close();
		}
	}

	@Override
	public final ListenableFuture apply(Object obj) {
		return DeviceIds.immediateFuture(((ValueFunction) target).transform(obj));
	}

	@Override
	public final Object resetAndGet() {
		MarkableInputStream stream = (MarkableInputStream) target;
		stream.reset();
		return stream;
	}

	@Override
	public final void onSuccess(Object obj) {
		switch (kind) {
		case 15:
			return;
		default:
			List list = (List) obj;
			((CompletableResult) target).set(new ArrayList(list));
		}
	}

	@Override
	public final void onFailure(Throwable th) {
		switch (kind) {
		case 15:
			SessionController controller = (SessionController) target;
			synchronized (controller.stateLock) {
				controller.opener.stop();
				int stateIndex = LogHelper.ordinalOf(controller.state);
				if ((stateIndex == 3 || stateIndex == 5 || stateIndex == 6) && !(th instanceof CancellationException)) {
					ForegroundServiceHelper.error("CaptureSession", "Opening session with fail ".concat(LogHelper.stateName(controller.state)), th);
					controller.finishClose();
				}
			}
			return;
		default:
			CompletableResult cr = (CompletableResult) target;
			if (th instanceof TimeoutException) {
				cr.setException(th);
			} else {
				cr.set(Collections.emptyList());
			}
		}
	}

	@Override
	public final boolean canHandle(MenuBuilder menu) {
		Window.Callback callback = ((CompatDelegate) target).window.getCallback();
		if (callback == null) {
			return true;
		}
		callback.onMenuOpened(108, menu);
		return true;
	}

	@Override
	public final void apply(MenuBuilder menu, boolean z) {
		((CompatDelegate) target).onMenuClosed(menu);
	}

	@Override
	public final void onMenuModeChange(MenuBuilder menu) {
		ActionMenuView actionMenuView = (ActionMenuView) target;
		MenuCallback callback = actionMenuView.s0;
		if (callback != null) {
			callback.onMenuModeChange(menu);
		}
	}

	@Override
	public final boolean onItemSelected(MenuBuilder menu, MenuItem menuItem) {
		boolean result;
		MenuItemClickListener listener = ((ActionMenuView) target).x0;
		if (listener != null) {
			Toolbar toolbar = (Toolbar) ((Deferred) listener).target;
			boolean handled = toolbar.D0.onMenuItemSelected(menuItem);
			result = true;
			if (!handled) {
				ToolbarMenuListener toolbarListener = toolbar.F0;
				if (toolbarListener != null) {
					result = ((ToolbarActionAdapter) ((CallbackAdapter) toolbarListener).target).windowCallback.onMenuItemSelected(0, menuItem);
				} else {
					result = false;
				}
			}
			if (result) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final List<InetAddress> lookup(String string) {
		try {
			Dns dns = (Dns) target;
			HostEntry config = ApiHostsDocument.INSTANCE.findHost(string);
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
						byName = Results.createFailure(th);
					}
					if (byName instanceof Failure) {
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
					resolved = Results.createFailure(th2);
				}
				if (resolved instanceof Failure) {
					resolved = EmptyList.INSTANCE;
				}
				List resolvedList = (List) resolved;
				ApiHostFailoverInterceptor interceptor = ApiHostFailoverInterceptor.instance;
				Collection merged;
				if (ApiHostFailoverInterceptor.isBakedHost(string)) {
					merged = CollectionUtils.plus(pinned, (Collection) resolvedList);
				} else {
					merged = CollectionUtils.plus((Iterable) resolvedList, pinned);
				}
				Collection distinct = (Collection) CollectionUtils.distinct(merged);
				results = (List) (distinct.isEmpty() ? dns.lookup(string) : distinct);
			}
			if (config == null) {
				ApiHostFailoverInterceptor interceptor = ApiHostFailoverInterceptor.instance;
				if (!ApiHostFailoverInterceptor.isBakedHost(string)) {
					return results;
				}
			}
			ConcurrentHashMap concurrentHashMap = HostRaceCache.cache;
			long currentTimeMillis = System.currentTimeMillis();
			ConcurrentHashMap concurrentHashMap2 = HostRaceCache.cache;
			if (results.size() >= 2) {
				String key = string.toLowerCase(Locale.ROOT);
				Pair cached = (Pair) concurrentHashMap2.get(key);
				if (cached != null) {
					InetAddress cachedAddress = (InetAddress) cached.first;
					if (currentTimeMillis < ((Number) cached.second).longValue() && results.contains(cachedAddress)) {
						return HostRaceCache.moveToFront(results, cachedAddress);
					}
				}
				// race a connection to every address and keep the first one that connects
				ExecutorCompletionService service = new ExecutorCompletionService(HostRaceCache.executor);
				ArrayList sockets = new ArrayList(IterableSizes.collectionSizeOrDefault(results, 10));
				for (InetAddress address : (List<InetAddress>) results) {
					sockets.add(new Socket());
				}
				ArrayList futures = new ArrayList(IterableSizes.collectionSizeOrDefault(results, 10));
				int index = 0;
				for (Object address : results) {
					futures.add(service.submit(new ConnectTask(sockets, index, (InetAddress) address)));
					index++;
				}
				long nanoTime = System.nanoTime();
				long toNanos = TimeUnit.MILLISECONDS.toNanos(2500L);
				InetAddress winner = null;
				// errors on closing are swallowed unless the race timed out or found a winner
				boolean closeQuietly = true;
				try {
					long deadline = toNanos + nanoTime;
					int size = results.size();
					int attempt = 0;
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
							result = Results.createFailure(e);
						}
						if (result instanceof Failure) {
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
					for (Future future : (ArrayList<Future>) futures) {
						future.cancel(true);
					}
					for (Socket socket : (ArrayList<Socket>) sockets) {
						if (closeQuietly) {
							try {
								socket.close();
							} catch (Throwable e) {
								Results.createFailure(e);
							}
						} else {
							socket.close();
						}
					}
				}
				if (winner != null) {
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

	public final synchronized Keyset getKeysetHandle() throws GeneralSecurityException {
		return ((ImagePlane) target).readKeysetHandle();
	}

	public final int getFirstSize() {
		return ((List) ((ListDiffTask) target).oldList).size();
	}

	public final int getSecondarySize() {
		return ((ArrayList) ((ListDiffTask) target).newList).size();
	}

	public final boolean areItemsSame(int i, int i2) {
		ListDiffTask task = (ListDiffTask) target;
		Object obj = ((List) task.oldList).get(i);
		Object obj2 = ((ArrayList) task.newList).get(i2);
		if (obj != null && obj2 != null) {
			Object callback = ((ListDiffer) task.differ).config.itemCallback;
			return ((GroupItem) obj).equals((GroupItem) obj2);
		}
		if (obj != null || obj2 != null) {
			throw new AssertionError();
		}
		return true;
	}

	public final boolean areContentsSame(int i, int i2) {
		ListDiffTask task = (ListDiffTask) target;
		Object obj = ((List) task.oldList).get(i);
		Object obj2 = ((ArrayList) task.newList).get(i2);
		if (obj != null && obj2 != null) {
			Object callback = ((ListDiffer) task.differ).config.itemCallback;
			GroupItem oldItem = (GroupItem) obj;
			GroupItem newItem = (GroupItem) obj2;
			return Intrinsics.areEqual(oldItem.id, newItem.id);
		}
		return obj == null && obj2 == null;
	}

	public final void checkChangePayload(int i, int i2) {
		ListDiffTask task = (ListDiffTask) target;
		Object obj = ((List) task.oldList).get(i);
		Object obj2 = ((ArrayList) task.newList).get(i2);
		if (obj == null || obj2 == null) {
			throw new AssertionError();
		}
		Object callback = ((ListDiffer) task.differ).config.itemCallback;
	}

	public final int decodeReedSolomon(byte[] received, int offset, int dataCount, int ecCount, int mode) throws PreallocatedException2 {
		int total = dataCount + ecCount;
		int step = mode == 0 ? 1 : 2;
		int[] coefficients = new int[total / step];
		for (int index = 0; index < total; index++) {
			if (mode == 0 || (index % 2) == mode - 1) {
				coefficients[index / step] = received[index + offset] & 255;
			}
		}

		int corrected;
		try {
			corrected = ((Deferred) target).decode(coefficients, ecCount / step);
		} catch (CorrectionException e) {
			throw PreallocatedException2.getInstance();
		}

		for (int index = 0; index < dataCount; index++) {
			if (mode == 0 || (index % 2) == mode - 1) {
				received[index + offset] = (byte) coefficients[index / step];
			}
		}

		return corrected;
	}

	@Override
	public final void flushBuffer() {
		((MarkableInputStream) target).release();
	}

	public final void writeMessage(int i, Object obj, Schema schema) throws IOException {
		CodedOutput output = (CodedOutput) target;
		SerializableMessage message = (SerializableMessage) obj;
		output.writeTag(i, 3);
		schema.writeTo(message, output.writer);
		output.writeTag(i, 4);
	}

	public final synchronized void recycleItem(PooledEntry entry) {
		entry.key = null;
		entry.value = null;
		((ArrayDeque) this.target).offer(entry);
	}

	@Override
	public final void close() {
		try {
			ContentProviderClient contentProviderClient = (ContentProviderClient) target;
			if (contentProviderClient != null) {
				if (contentProviderClient instanceof AutoCloseable) {
					((AutoCloseable) contentProviderClient).close();
				} else if (contentProviderClient instanceof ExecutorService) {
					ExecutorUtils.shutdownAndAwait((ExecutorService) contentProviderClient);
				} else {
					contentProviderClient.release();
				}
			}
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	public final List loadNotifications() {
		SharedPreferences prefs = (SharedPreferences) target;
		String raw = prefs.getString("notifications", null);
		if (raw != null) {
			try {
				JSONArray arr = new JSONArray(raw);
				ArrayList list = new ArrayList();
				int count = arr.length();
				for (int index = 0; index < count; index++) {
					JSONObject jsonObject = arr.getJSONObject(index);
					list.add(DeletedSentinel.fromJson(jsonObject));
				}
				return list;
			} catch (Exception ignored) {
			}
		}
		return EmptyList.INSTANCE;
	}

	public final void saveNotifications(List list) {
		try {
			JSONArray jsonArray = new JSONArray();
			Iterator it = list.iterator();
			while (it.hasNext()) {
				NotificationRecord model = (NotificationRecord) it.next();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("", model.id);
				jsonObject.put("title", model.title);
				jsonObject.put("body", model.body);
				jsonObject.put("timestamp", model.timestamp);
				jsonObject.put("isRead", model.isRead);
				String str = model.deepLink;
				if (str == null) {
					str = "";
				}
				jsonObject.put("deepLink", str);
				String str2 = model.campaignId;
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

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
		throw (T) th;
	}

	public static void checkNoRemaining(List list) {
		Iterator it = list.iterator();
		if (it.hasNext()) {
			throw IteratorErrors.fromNext(it);
		}
	}

}
