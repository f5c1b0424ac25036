/*
 * Packs many small deferred actions into one Runnable: a constructor stores a kind code with a
 * target and an argument, and run switches on kind, casts both objects to the types that case
 * expects and performs the action. Cases cover camera capture callbacks and GL surfaces,
 * WorkManager cancellation, barcode scan results, Crashlytics and performance hooks, fragment
 * effects and gift card prompts. Callers must pair each kind with matching target and argument
 * types, because a mismatch surfaces only as a ClassCastException when run executes. Any kind
 * without its own case takes the default branch, which releases resources.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.TotalCaptureResult;
import android.os.BaseBundle;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.work.impl.WorkDatabase;

import com.adguard.trusttunnel.utils.concurrent.thread.ExtensionsKt;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.subscription.GiftCard;
import com.dalrinia.vpn.ui.gift.GiftCardBottomSheet;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.perf.config.DeviceCacheManager;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.v1.TraceMetric;
import com.google.gson.Gson;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the case in run; 0 to 28 have their own cases and any other value takes the default
     * branch.
     */
    public final int kind;
    /**
     * Object the chosen case acts on; its required type depends entirely on kind.
     */
    public final Object target;
    /**
     * Second input for the chosen case, such as the task to run for kind 1; only the default
     * branch tolerates null here.
     */
    public final Object argument;

    /**
     * Builds a kind 17 task that applies rect to view through ViewBoundsUtil.applyBounds; the
     * viewBoundsUtil parameter itself is not stored.
     */
    public DispatchRunnable(ViewBoundsUtil viewBoundsUtil, View view, Rect rect) {
        this.kind = 17;
        this.target = view;
        this.argument = rect;
    }

    @Override
    public final void run() {
        // Shared scratch string: kind 12 keeps the saved image path in it, kind 21 the error
        // message and kind 26 the notice action and then the dialog text.
        String absolutePath;
        switch (this.kind) {
            case 0:
                ItemReceiver itemReceiver = (ItemReceiver) this.argument;
                itemReceiver.receive((DeliveredItem) this.target);
                break;
            case 1:
                TaskQueue taskQueue = (TaskQueue) this.target;
                Runnable runnable = (Runnable) this.argument;
                // Exceptions from runnable propagate, but finally still calls scheduleNext so the
                // queue moves on either way; the return inside try keeps control from falling
                // through into case 2.
                try {
                    runnable.run();
                    return;
                } finally {
                    taskQueue.scheduleNext();
                }
            case 2:
                AppStartTrace.a((AppStartTrace) this.target, (TraceMetric.Builder) this.argument);
                break;
            case 3:
                CameraController controller = (CameraController) this.target;
                CaptureListener listener = (CaptureListener) this.argument;
                // The listener is removed from both the callback set and the executor map so the
                // two stay in step; a listener that was never added leaves both unchanged.
                CaptureCallbackSet callbackSet = controller.callbackSet;
                ((HashSet) callbackSet.callbacks).remove(listener);
                ((ArrayMap) callbackSet.executors).remove(listener);
                break;
            case 4:
                CameraController controller2 = (CameraController) this.target;
                FutureCompleter completer = (FutureCompleter) this.argument;
                // requestUpdate yields an id for this update, and a resolver future built from the
                // controller and that id is handed with completer to FutureUtils.propagate on the
                // direct executor.
                long sessionId = controller2.requestUpdate();
                FutureUtils.propagate(true, CommonUtils.futureOf(new SessionUpdateResolver(controller2, sessionId)), completer, ExecutorUtils.directExecutor());
                break;
            case 5:
                CaptureResultDispatcher dispatcher = (CaptureResultDispatcher) this.target;
                TotalCaptureResult result = (TotalCaptureResult) this.argument;
                // Listeners whose onResult returns true are gathered first and removed after the
                // loop, because removing from the HashSet while iterating it would throw
                // ConcurrentModificationException; a listener that returns true therefore sees
                // this result and no later ones.
                HashSet hashSet = new HashSet();
                HashSet listeners = (HashSet) dispatcher.listeners;
                for (CaptureResultListener resultListener : (HashSet<CaptureResultListener>) listeners) {
                    if (resultListener.onResult(result)) {
                        hashSet.add(resultListener);
                    }
                }
                if (!hashSet.isEmpty()) {
                    listeners.removeAll(hashSet);
                    break;
                }
                break;
            case 6:
                ((Surface) this.target).release();
                ((SurfaceTexture) this.argument).release();
                break;
            case 7:
                CameraSession session = (CameraSession) this.target;
                FutureCompleter completer2 = (FutureCompleter) this.argument;
                MeteringSession meteringSession = session.meteringSession;
                // With no metering session the completer gets FALSE; otherwise it gets whether the
                // attach state reports that session's key as attached.
                if (meteringSession == null) {
                    completer2.set(Boolean.FALSE);
                } else {
                    String sessionKey = CameraSession.sessionIdOf(meteringSession);
                    completer2.set(session.attachState.isAttached(sessionKey));
                }
                break;
            case 8:
                CameraSession session2 = (CameraSession) this.target;
                String str = (String) this.argument;
                session2.log("Use case " + str + " INACTIVE");
                LinkedHashMap linkedHashMap = session2.attachState.useCases;
                // An entry is dropped only when it is neither active nor attached; an attached one
                // stays with active set to false. An unknown name changes nothing here, yet the
                // capture session is still updated afterwards.
                if (linkedHashMap.containsKey(str)) {
                    UseCaseEntry entry = (UseCaseEntry) linkedHashMap.get(str);
                    entry.active = false;
                    if (!entry.attached) {
                        linkedHashMap.remove(str);
                    }
                }
                session2.updateCaptureSession();
                break;
            case 9:
                ((TaskObserver) this.target).onUpdate((TaskUpdate) this.argument);
                break;
            case 10:
                WorkDatabase workDatabase = (WorkDatabase) this.target;
                WorkRuntime workRuntime = (WorkRuntime) this.argument;
                WorkSpecQueries queries = workDatabase.v();
                // Collects the ids of work specs whose state is outside the listed set; the query
                // takes no bound arguments.
                SqlQuery query = SqlQuery.acquire(0, "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5)");
                WorkDatabase queryDatabase = queries.database;
                queryDatabase.b();
                Cursor cursor = CommonUtils.query(queryDatabase, query, false);
                ArrayList arrayList;
                // The list is sized from the row count and filled from column 0; finally closes
                // the cursor and releases the query even if reading a row throws.
                try {
                    arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                    query.release();
                }
                // Cancellation starts only after the cursor is closed; once every id is cancelled,
                // the current time is stored under last_cancel_all_time_ms.
                for (String id : (ArrayList<String>) arrayList) {
                    WorkCancellation.cancel(workRuntime, id);
                }
                workDatabase.l().insert(new PreferenceEntry(Long.valueOf(System.currentTimeMillis()), "last_cancel_all_time_ms"));
                break;
            case 11:
                WorkRuntime workRuntime2 = (WorkRuntime) this.target;
                // Cancels a single work item, identified by the string form of its UUID.
                String uuid = ((UUID) this.argument).toString();
                WorkCancellation.cancel(workRuntime2, uuid);
                break;
            case 12:
                ScanCallback scanCallback = (ScanCallback) this.target;
                ScanFrameResult frameResult = (ScanFrameResult) this.argument;
                DecodedResult decodedResult = frameResult.result;
                ScanSession scanSession = (ScanSession) scanCallback.owner;
                CaptureActivity activity = scanSession.activity;
                absolutePath = null;
                // The frame is saved only when the session asked for an image path; otherwise
                // absolutePath stays null and the image path extra is left out.
                if (scanSession.returnImagePath) {
                    FrameSource frameSource = frameResult.source;
                    RawFrame rawFrame = frameSource.image;
                    int rotation = frameSource.rotation;
                    Rect rect = new Rect(0, 0, rawFrame.width, rawFrame.height);
                    YuvImage yuvImage = new YuvImage(rawFrame.data, frameSource.format, rawFrame.width, rawFrame.height, null);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The YUV frame becomes a quality 90 JPEG over its full size, then is decoded
                    // back with inSampleSize 2, halving each side: a 1280x720 frame yields a
                    // 640x360 bitmap.
                    yuvImage.compressToJpeg(rect, 90, byteArrayOutputStream);
                    byte[] toByteArray = byteArrayOutputStream.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    Bitmap decodeByteArray = BitmapFactory.decodeByteArray(toByteArray, 0, toByteArray.length, options);
                    // Rotation is in degrees; a nonzero value makes a rotated copy, so 90 turns
                    // the 640x360 bitmap into 360x640, while 0 keeps the decoded bitmap as is.
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate((float) rotation);
                        decodeByteArray = Bitmap.createBitmap(decodeByteArray, 0, 0, decodeByteArray.getWidth(), decodeByteArray.getHeight(), matrix, false);
                    }
                    try {
                        // The bitmap is written at quality 100 to a uniquely named temp file in
                        // the activity's cache directory; an IOException is only logged and
                        // absolutePath stays null, so the result is still delivered without an
                        // image.
                        File createTempFile = File.createTempFile("barcodeimage", ".jpg", activity.getCacheDir());
                        FileOutputStream fileOutputStream = new FileOutputStream(createTempFile);
                        decodeByteArray.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.close();
                        absolutePath = createTempFile.getAbsolutePath();
                    } catch (IOException e) {
                        Log.w("", "Unable to create temporary file and store bitmap! " + e);
                    }
                }
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.addFlags(524288);
                intent.putExtra("SCAN_RESULT", decodedResult.text);
                intent.putExtra("SCAN_RESULT_FORMAT", decodedResult.format.toString());
                byte[] bArr = decodedResult.rawBytes;
                // Raw bytes are attached only when present and non-empty.
                if (!(bArr == null || bArr.length <= 0)) {
                    intent.putExtra("SCAN_RESULT_BYTES", bArr);
                }
                Map map = decodedResult.metadata;
                // Each metadata extra is added only when its key has a value; a null map adds none
                // of them.
                if (map != null) {
                    MetadataKey metadataKey = MetadataKey.UPC_EAN_EXTENSION;
                    if (map.containsKey(metadataKey)) {
                        intent.putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", map.get(metadataKey).toString());
                    }
                    Number number = (Number) map.get(MetadataKey.ORIENTATION);
                    if (number != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", number.intValue());
                    }
                    String str2 = (String) map.get(MetadataKey.ERROR_CORRECTION_LEVEL);
                    if (str2 != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", str2);
                    }
                    Iterable iterable = (Iterable) map.get(MetadataKey.BYTE_SEGMENTS);
                    if (iterable != null) {
                        Iterator it = iterable.iterator();
                        // Byte segments get keys numbered from 0, so two segments become
                        // SCAN_RESULT_BYTE_SEGMENTS_0 and SCAN_RESULT_BYTE_SEGMENTS_1.
                        int i = 0;
                        while (it.hasNext()) {
                            int i2 = i + 1;
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + i, (byte[]) it.next());
                            i = i2;
                        }
                    }
                }
                if (absolutePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", absolutePath);
                }
                // The built intent becomes the activity's result before the scan session finishes.
                activity.setResult(-1, intent);
                scanSession.finish();
                break;
            case 13:
                ComponentActivity._access$addObserverForBackInvoker((ComponentActivity) this.target, (BackPressDispatcher) this.argument);
                break;
            case 14:
                List<StateListener> list = (List<StateListener>) this.target;
                StateHolder holder = (StateHolder) this.argument;
                // holder.state is read anew for each listener, so a listener that changes it
                // alters what the later listeners receive.
                for (StateListener stateListener : list) {
                    stateListener.onStateChanged(holder.state);
                }
                break;
            case 15:
                CrashlyticsCore.i((CrashlyticsCore) this.target, (Map) this.argument);
                break;
            case 16:
                CrashlyticsCore.d((CrashlyticsCore) this.target, (String) this.argument);
                break;
            case 17:
                ViewBoundsUtil.applyBounds((View) this.target, (Rect) this.argument);
                break;
            case 18:
                androidx.fragment.app.g effectsController = (androidx.fragment.app.g) this.target;
                ViewGroup viewGroup = (ViewGroup) this.argument;
                // Each effect entry's operation is applied to its view within viewGroup; entries
                // whose view is null are skipped.
                Iterator it3 = effectsController.c.iterator();
                while (it3.hasNext()) {
                    androidx.fragment.app.d0 operation = ((EffectEntry) it3.next()).item;
                    View view = operation.c.getView();
                    if (view != null) {
                        StringFormatter.apply(operation.a_3, view, viewGroup);
                    }
                }
                break;
            case 19:
                FrameProcessor processor = (FrameProcessor) this.target;
                OutputSurface output = (OutputSurface) this.argument;
                // The output's surface is obtained on the GL executor together with a close
                // listener, added to the renderer and recorded in outputSurfaces under the output
                // object.
                Surface outputSurface = output.getSurface(processor.glExecutor, new SurfaceCloseListener(processor, 1, output));
                processor.config.addOutputSurface(outputSurface);
                processor.outputSurfaces.put(output, outputSurface);
                break;
            case 20:
                FrameProcessor processor2 = (FrameProcessor) this.target;
                InputRequest request = (InputRequest) this.argument;
                // The input is counted first, then the renderer's camera and GL thread are checked
                // before any SurfaceTexture is created on the renderer's texture.
                processor2.inputCount++;
                GlRenderer renderer = processor2.config;
                GlChecks.checkInitialized(renderer.camera, true);
                GlChecks.checkThread(renderer.glThread);
                SurfaceTexture surfaceTexture = new SurfaceTexture(renderer.textureId);
                Size size = request.resolution;
                // The buffer is sized to the requested resolution; the Surface wrapping it goes to
                // the request with a callback that receives the texture and surface for release,
                // and new frames are reported on glHandler.
                surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
                Surface surface = new Surface(surfaceTexture);
                GlExecutor glExecutor = processor2.glExecutor;
                request.setUpdateListener(glExecutor, new TransformListener(processor2, 7, request));
                request.provideSurface(surface, glExecutor, new SurfaceReleaseCallback(processor2, request, surfaceTexture, surface));
                surfaceTexture.setOnFrameAvailableListener(processor2, processor2.glHandler);
                break;
            case 21:
                DeferredSurface deferredSurface = (DeferredSurface) this.target;
                String str3 = (String) this.argument;
                try {
                    // Blocks until the surface's termination future completes; on success the
                    // active count drops by one and is logged with the total. The break inside try
                    // and the throw in catch keep control from falling into case 22.
                    deferredSurface.terminationFuture.get();
                    deferredSurface.logCounts(DeferredSurface.activeCount.decrementAndGet(), DeferredSurface.totalCount.get(), "Surface terminated");
                    break;
                } catch (Exception e3) {
                    CommonUtils.logError("DeferrableSurface", "Unexpected surface termination for " + deferredSurface + "\nStack Trace:\n" + str3);
                    // On failure str3 supplies the logged stack trace, and the surface's closed
                    // flag and use count are read under its lock to build the thrown
                    // IllegalArgumentException's message.
                    synchronized (deferredSurface.lock) {
                        absolutePath = String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", new Object[]{deferredSurface, Boolean.valueOf(deferredSurface.closed), Integer.valueOf(deferredSurface.useCount)});
                        throw new IllegalArgumentException(absolutePath, e3);
                    }
                }
            case 22:
                DeviceCacheManager.a((DeviceCacheManager) this.target, (Context) this.argument);
                break;
            case 23:
                DualFrameProcessor dualProcessor = (DualFrameProcessor) this.target;
                InputRequest request2 = (InputRequest) this.argument;
                dualProcessor.inputCount++;
                DualGlRenderer dualRenderer = dualProcessor.config;
                boolean z2 = request2.isPrimary;
                Size size2 = request2.resolution;
                GlChecks.checkInitialized(dualRenderer.camera, true);
                GlChecks.checkThread(dualRenderer.glThread);
                // isPrimary picks which of the renderer's two textures backs the new
                // SurfaceTexture and which field keeps it; only the secondary texture registers
                // the frame-available listener.
                SurfaceTexture surfaceTexture2 = new SurfaceTexture(z2 ? dualRenderer.primaryTextureId : dualRenderer.secondaryTextureId);
                surfaceTexture2.setDefaultBufferSize(size2.getWidth(), size2.getHeight());
                Surface surface2 = new Surface(surfaceTexture2);
                request2.provideSurface(surface2, dualProcessor.glExecutor, new DualSurfaceReleaseCallback(dualProcessor, surfaceTexture2, surface2));
                if (z2) {
                    dualProcessor.primaryTexture = surfaceTexture2;
                } else {
                    dualProcessor.secondaryTexture = surfaceTexture2;
                    surfaceTexture2.setOnFrameAvailableListener(dualProcessor, dualProcessor.glHandler);
                }
                break;
            case 24:
                DualFrameProcessor dualProcessor2 = (DualFrameProcessor) this.target;
                OutputSurface output2 = (OutputSurface) this.argument;
                // Same output registration as kind 19, applied to the dual processor with its own
                // close listener.
                Surface outputSurface2 = output2.getSurface(dualProcessor2.glExecutor, new SurfaceCloseListener(dualProcessor2, 2, output2));
                dualProcessor2.config.addOutputSurface(outputSurface2);
                dualProcessor2.outputSurfaces.put(output2, outputSurface2);
                break;
            case 25:
                ExtensionsKt.a(this.target, (Runnable) this.argument);
                break;
            case 26:
                boolean z3;
                GiftCardBottomSheet giftCardBottomSheet = (GiftCardBottomSheet) this.target;
                GiftCard giftCard = (GiftCard) this.argument;
                Gson gson = GiftCardBottomSheet.gson;
                // Nothing happens unless the sheet is still added to its host.
                if (giftCardBottomSheet.isAdded()) {
                    // Prompts are allowed only when canShare equals TRUE and the card is not
                    // already shared.
                    z3 = ValueUtils.areEqual(giftCard.getCanShare(), Boolean.TRUE) && !giftCard.isShared();
                    BaseBundle arguments = giftCardBottomSheet.getArguments();
                    if (arguments != null) {
                        absolutePath = arguments.getString("notice_action");
                    } else {
                        absolutePath = null;
                    }
                    // The action comes from the notice_action argument; missing arguments or a
                    // missing key end the case without a dialog.
                    if (absolutePath == null) {
                        break;
                    }
                    // The hash code only narrows the match and each case rechecks with equals, so
                    // a string that falls through from the first case into the second fails that
                    // check and does nothing.
                    switch (absolutePath.hashCode()) {
                        case 3173137:
                            if (absolutePath.equals("give") && z3) {
                                giftCardBottomSheet.showGiveDialog();
                                break;
                            }
                        case 1628623640:
                            if (absolutePath.equals("activate_self") && z3) {
                                // Self activation is offered only for a purchased card with a
                                // non-blank code; the dialog's title and its positive button use
                                // the same resolved text.
                                if (ValueUtils.areEqual(giftCard.getKind(), "purchased")) {
                                    String code = giftCard.getCode();
                                    if (!(code == null || StringUtils.isBlank(code))) {
                                        absolutePath = giftCardBottomSheet.resolveText(R.string.gift_sheet_activate_self, "activateSelf");
                                        Context context = giftCardBottomSheet.requireContext();
                                        DialogBuilder dialogBuilder = new DialogBuilder(context);
                                        ((DialogParams) dialogBuilder.params).title = absolutePath;
                                        dialogBuilder.setPositiveButton(absolutePath, new DialogClickListener2(giftCardBottomSheet, 5));
                                        dialogBuilder.addCancel();
                                        dialogBuilder.show();
                                        break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 27:
                ((ScopeOwner) this.target).attachContext((ScopeContext) this.argument);
                break;
            case 28:
                ((GiftCardViewHolder2) this.target).cardActions.invoke((String) this.argument);
                break;
            default:
                // Releases target, then argument only when it is non-null, so a single resource
                // can be passed with a null argument.
                ReleasableResource other = (ReleasableResource) this.argument;
                ((ReleasableResource) this.target).release();
                if (other != null) {
                    other.release();
                    break;
                }
                break;
        }
    }

    /**
     * General constructor; kind must match the types that run later casts target and argument to.
     */
    public DispatchRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
}
