package app.core;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.camera.core.ImageAnalysis;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.camera.core.ImageProxy;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.work.multiprocess.RemoteListenableDelegatingWorker;

import com.dalrinia.vpn.lifecycle.LifecycleDebugPicker;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.DiagnosticsActivity;
import com.dalrinia.vpn.ui.LinkCodeScannerActivity;
import com.dalrinia.vpn.ui.SimpleConnectActivity;
import com.dalrinia.vpn.ui.SplashActivity;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy;
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener;
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy;
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator;
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorker;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import com.google.firebase.sessions.EventGDTLogger;
import com.google.firebase.sessions.SessionEvent;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;
import com.google.zxing.InvertedLuminanceSource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;

/**
 * One object serves many callback interfaces. The kind chosen at construction selects the branch,
 * and the target must have the type that branch casts to, or a ClassCastException follows.
 */
public final class SwitchDelegate implements NavigationBarView.OnItemSelectedListener, CallbackToFutureAdapter.Resolver, ImageAvailableListener, TaskContinuation, ObjectConstructor, Deferred.DeferredHandler, OnApplyWindowInsetsListener, EventTransformer, ResultMapper, ImageAnalysis.Analyzer, AsyncTransform, SplashScreen.KeepOnScreenCondition, RemoteCall, SuccessStep {
    public final int kind;
    public final Object target;

    public SwitchDelegate(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (this.kind) {
            case 1:
                SessionConfigUpdater updater = (SessionConfigUpdater) this.target;
                updater.executor.execute(new BoundTask(updater, 4, completer));
                return "updateSessionConfigAsync";
            case 8:
                Job job = (DeferredResult) this.target;
                job.onCompletion(new CompletionForwarder(completer, 0, job));
                return "Deferred.asListenableFuture";
            case 25:
                CompletionListener listener = (CompletionListener) this.target;
                listener.completer = completer;
                return "RequestCompleteListener[" + listener + "]";
            case 28:
                SettableResult settable = (SettableResult) this.target;
                settable.completer = completer;
                return "SettableFuture hashCode: " + settable.hashCode();
            default:
                SurfaceOutputHandle output = (SurfaceOutputHandle) this.target;
                output.closeCompleter = completer;
                return "SurfaceOutputImpl close future complete";
        }
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        Activity activity = (Activity) this.target;
        Intrinsics.checkNotNullParameter(menuItem, "item");
        // Picking the nav_more item starts nothing, yet the selection is still reported as
        // handled.
        if (menuItem.getItemId() != R.id.nav_more) {
            Intent intent = new Intent(activity, SimpleConnectActivity.class);
            intent.putExtra("selected_tab_id", menuItem.getItemId());
            intent.setFlags(603979776);
            activity.startActivity(intent);
            // Finishing the activity and zeroing the transition makes a tab switch replace the
            // screen without animation.
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
        return true;
    }

    @Override
    public final ListenableFuture apply(Object obj) {
        return (ListenableFuture) ((UnaryFunction) this.target).invoke(obj);
    }

    @Override
    public void onCapture(ImageSource source) {
        try {
            switch (this.kind) {
                case 3:
                    ((CaptureStage) this.target).getClass();
                    try {
                        // An image acquired at this stage is closed at once rather than kept.
                        AutoCloseable image = source.acquireImage();
                        if (image != null) {
                            ThreadChecks.checkMainThread();
                            ForegroundServiceHelper.warn("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: " + image);
                            image.close();
                            return;
                        }
                        return;
                    } catch (IllegalStateException unused) {
                        return;
                    }
                default:
                    ImageCounter counter = (ImageCounter) this.target;
                    // The count goes up under the lock before delivery, so the pending total
                    // already includes this image while it is being delivered.
                    synchronized (counter.lock) {
                        counter.pendingCount++;
                    }
                    counter.deliver(source);
                    return;
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unchanged instead of wrapping them.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final boolean shouldKeepOnScreen() {
        // Splash stays ready only until navigation has started.
        return !((SplashActivity) this.target).navigationStarted;
    }

    @Override
    public final Object construct() {
        switch (this.kind) {
            // Kind 6 creates the instance without running any constructor. Other kinds call the
            // given constructor.
            case 6:
                return ConstructorConstructor.newUnsafeInstance((Class) this.target);
            default:
                return ConstructorConstructor.newDefaultInstance((Constructor) this.target);
        }
    }

    @Override
    public void analyze(ImageProxy frame) {
        switch (this.kind) {
            case 15:
                ((ImageAnalysis.Analyzer) this.target).analyze(frame);
                return;
            default:
                LinkCodeScannerActivity linkCodeScannerActivity = (LinkCodeScannerActivity) this.target;
                // Once busy is set, frames are only closed, never decoded. Nothing in this method
                // clears it.
                AtomicBoolean busy = linkCodeScannerActivity.busy;
                try {
                    if (!busy.get()) {
                        // Only the first plane is read, as the luminance source.
                        ImageProxy.PlaneProxy imagePlane = frame.getPlanes()[0];
                        byte[] data = new byte[imagePlane.getBuffer().remaining()];
                        imagePlane.getBuffer().get(data);
                        // Row stride is passed as the data width, so padded rows still index
                        // correctly. The crop is frame.width by frame.height.
                        PlanarLuminanceSource planarLuminanceSource = new PlanarLuminanceSource(data, imagePlane.getRowStride(), frame.getWidth(), frame.getHeight(), frame.getWidth());
                        String decodeLink = linkCodeScannerActivity.decodeLink(planarLuminanceSource);
                        // A second try on the inverted image catches light codes on a dark
                        // background.
                        if (decodeLink == null && (decodeLink = linkCodeScannerActivity.decodeLink(new InvertedLuminanceSource(planarLuminanceSource))) == null) {
                            return;
                        }
                        // compareAndSet lets only one decoded link reach the UI thread, even when
                        // several frames decode at once.
                        if (busy.compareAndSet(false, true)) {
                            linkCodeScannerActivity.runOnUiThread(new AnimationEndAction(linkCodeScannerActivity, 2, decodeLink));
                        }
                    }
                    return;
                } finally {
                    // Every path, early returns included, closes the frame.
                    frame.close();
                }
        }
    }

    /**
     * Posts one gzip-compressed JSON batch. A failure is reported as a status code, with a
     * redirect URL for 301/302/307 and a wait time only after a 200.
     */
    public FailureInfo sendRequest(Formatter formatter) throws IOException {
        TransportBackend backend = (TransportBackend) this.target;
        URL url = (URL) formatter.url;
        if (Log.isLoggable(ListFactory.tag("CctTransportBackend"), 4)) {
            String.format("Making request to: %s", url);
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 30 s. The read timeout comes from the backend.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(backend.readTimeout);
        httpURLConnection.setDoOutput(true);
        // Redirects aren't followed here. They are returned with their Location so the caller
        // decides.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.3.0 android/");
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) formatter.apiKey;
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Only opening and writing the request maps failures to 500 / 400; later errors propagate.
        try {
            // The gzip stream is closed before the output stream, so the trailer is written before
            // the body ends.
            OutputStream outputStream = httpURLConnection.getOutputStream();
            try {
                GZIPOutputStream gzipStream = new GZIPOutputStream(outputStream);
                try {
                    backend.dataEncoder.encode((RequestBody) formatter.body, new BufferedWriter(new OutputStreamWriter(gzipStream)));
                } catch (Throwable encodeError) {
                    try {
                        gzipStream.close();
                    } catch (Throwable closeError) {
                        encodeError.addSuppressed(closeError);
                    }
                    throw encodeError;
                }
                gzipStream.close();
            } catch (Throwable writeError) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable closeError) {
                        writeError.addSuppressed(closeError);
                    }
                }
                throw writeError;
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (ConnectException | UnknownHostException e) {
            ListFactory.error(e, "CctTransportBackend", "Couldn't open connection, returning with 500");
            return new FailureInfo(500, null, 0L);
        } catch (EncodingException | IOException e2) {
            ListFactory.error(e2, "CctTransportBackend", "Couldn't encode request, returning with 400");
            return new FailureInfo(400, null, 0L);
        }
        int responseCode = httpURLConnection.getResponseCode();
        if (Log.isLoggable(ListFactory.tag("CctTransportBackend"), 4)) {
            String.format("Status Code: %d", Integer.valueOf(responseCode));
        }
        ListFactory.debug("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"));
        ListFactory.debug("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"));
        // Only these three codes count as redirects. Others such as 303 fall through as plain
        // non-200 failures.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return new FailureInfo(responseCode, null, 0L);
            }
            InputStream inputStream = httpURLConnection.getInputStream();
            try {
                // The body is unzipped only when the response declares gzip. Otherwise it is
                // parsed as is.
                InputStream responseStream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream;
                try {
                    // The server's nextRequestWaitMillis is passed on to tell the caller when to
                    // send next.
                    FailureInfo failureInfo = new FailureInfo(responseCode, null, LogResponse.parse(new BufferedReader(new InputStreamReader(responseStream))).nextRequestWaitMillis);
                    if (responseStream != null) {
                        responseStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    return failureInfo;
                } catch (Throwable readError) {
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (Throwable closeError) {
                            readError.addSuppressed(closeError);
                        }
                    }
                    throw readError;
                }
            } catch (Throwable responseError) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable closeError) {
                        responseError.addSuppressed(closeError);
                    }
                }
                throw responseError;
            }
        }
        // Redirect result: the new URL comes from the Location header, with no wait.
        return new FailureInfo(responseCode, new URL(httpURLConnection.getHeaderField("Location")), 0L);
    }

    @Override
    public void stopWork(IInterface iInterface, RemoteCallback callback) throws RemoteException {
        RemoteListenableDelegatingWorker remoteListenableDelegatingWorker = (RemoteListenableDelegatingWorker) this.target;
        AidlInterface aidlInterface = (AidlInterface) iInterface;
        Intrinsics.checkNotNullParameter(aidlInterface, "iListenableWorkerImpl");
        // The remote side identifies the worker by its id string, together with the stop reason.
        String uuid = remoteListenableDelegatingWorker.workerParameters.id.toString();
        Intrinsics.checkNotNullExpressionValue(uuid, "workerParameters.id.toString()");
        int stopReason = remoteListenableDelegatingWorker.getStopReason();
        byte[] request = ForegroundServiceHelper.marshall(new InterruptRequest(uuid, stopReason));
        Intrinsics.checkNotNullExpressionValue(request, "marshall(interruptRequest)");
        aidlInterface.interrupt(callback, request);
        // The client closes only after the interrupt call has returned.
        remoteListenableDelegatingWorker.client.close();
    }

    public Object transform(Object obj) {
        switch (this.kind) {
            case 13:
                return EventGDTLogger.encode((EventGDTLogger) this.target, (SessionEvent) obj);
            default:
                return (MappedValue) ((UnaryFunction) this.target).invoke(obj);
        }
    }

    public boolean onCommitContent(DataStore dataStore, int permissionResultStatus, Bundle bundle) {
        ContentEditor editor = (ContentEditor) this.target;
        int sdkInt = Build.VERSION.SDK_INT;
        // From API 25, when bit 1 of the flags is set, read permission is requested first. If that
        // request fails, the content is rejected.
        if (sdkInt >= 25 && (permissionResultStatus & 1) != 0) {
            try {
                ((ContentInfo) dataStore.impl).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((ContentInfo) dataStore.impl).unwrap();
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                // The caller's bundle is copied, never modified, before the content info is added.
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        ContentInfo contentInfo = (ContentInfo) dataStore.impl;
        ClipData clipData = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        ContentInfoBuilder builder;
        // API 31 and up uses the platform builder. Earlier versions fill the legacy builder's
        // fields directly.
        if (sdkInt >= 31) {
            builder = new PlatformContentBuilder(clipData, 2);
        } else {
            LegacyContentBuilder legacyBuilder = new LegacyContentBuilder();
            builder = legacyBuilder;
            legacyBuilder.clip = clipData;
            legacyBuilder.source = 2;
        }
        builder.setLinkUri(contentInfo.getLinkUri());
        builder.setExtras(bundle);
        // Returns true only when the editor consumed all of the content, leaving nothing
        // unhandled.
        return ViewStateMap.performReceiveContent(editor, builder.build()) == null;
    }

    @Override
    public void handle(Provider provider) {
        switch (this.kind) {
            case 9:
                CrashlyticsNativeComponentDeferredProxy.setAvailableComponent((CrashlyticsNativeComponentDeferredProxy) this.target, provider);
                return;
            default:
                RemoteConfigDeferredProxy.registerListener((CrashlyticsRemoteConfigListener) this.target, provider);
                return;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        switch (this.kind) {
            case 12:
                DiagnosticsActivity diagnosticsActivity = (DiagnosticsActivity) this.target;
                Intrinsics.checkNotNullParameter(view, "v");
                int top = windowInsetsCompat.getInsets(1).top;
                int bottom = windowInsetsCompat.getInsets(2).bottom;
                // Padding is a base margin plus the system inset. For example, if dpToPx(16) is 48
                // and the top inset is 72, the top padding is 120 px.
                view.setPadding(diagnosticsActivity.dpToPx(20), diagnosticsActivity.dpToPx(16) + top, diagnosticsActivity.dpToPx(20), diagnosticsActivity.dpToPx(24) + bottom);
                // The insets are returned unconsumed, so child views still receive them.
                return windowInsetsCompat;
            default:
                return LifecycleDebugPicker.applyWindowInsets((LifecycleDebugPicker) this.target, view, windowInsetsCompat);
        }
    }

    @Override
    public Object awaitResult(Task task) throws InterruptedException, ExecutionException, JSONException {
        switch (this.kind) {
            case 10:
                return CrashlyticsWorker.runAfter((Runnable) this.target, task);
            case 11:
                return CrashlyticsWorker.continueWith((TaskContinuation) this.target, task);
            case 14:
                return FirebaseRemoteConfig.activateResult((ConfigTaskState) this.target, task);
            default:
                return SessionReportingCoordinator.onReportSendComplete((SessionReportingCoordinator) this.target, task);
        }
    }

    @Override
    public Task then(Object obj) {
        // Saves the fetched config in the container passed in, chained after the earlier task.
        return ConfigFetchHandler.saveFetchedConfig((ConfigFetchHandler.FetchResponse) this.target, (ConfigContainer) obj);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
