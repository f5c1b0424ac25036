/*
 * Runs one analysis pass on a camera frame. It wraps the output image with fresh image info and a
 * clipped crop rect, hands the wrapper to the analyzer callback, and then completes the result. If
 * the analysis config is no longer attached, the result fails instead and the analyzer is not
 * called.
 */
package app.core;

import android.graphics.Matrix;
import android.graphics.Rect;

public final class ImageAnalysisDispatch implements Runnable {
    public final ImageAnalysisConfig config;
    public final ImageProxy image;
    public final Matrix matrix;
    public final ImageProxy outputImage;
    public final Rect cropRect;
    public final AnalyzerCallback analyzerCallback;
    public final CompletableResult completer;

    @Override // java.lang.Runnable
    public final void run() {
        ImageAnalysisConfig imageAnalysisConfig = this.config;
        ImageProxy imageProxy = this.image;
        // A detached config fails the result and skips the analyzer entirely.
        if (!imageAnalysisConfig.attached) {
            this.completer.fail(new AnalysisDetachedException("ImageAnalysis is detached"));
            return;
        }
        ImageInfoData infoData = imageProxy.getImageInfo().getInfoData();
        long timestamp = imageProxy.getImageInfo().getTimestamp();
        // When rotation is already applied to the output, the reported rotation is 0; otherwise
        // rotationDegrees, for example 90, is passed on to the analyzer.
        int rotation = imageAnalysisConfig.rotationApplied ? 0 : imageAnalysisConfig.rotationDegrees;
        ImageInfoImpl imageInfoImpl = new ImageInfoImpl(infoData, timestamp, rotation, this.matrix);
        ImageProxyWrapper imageProxyWrapper = new ImageProxyWrapper(this.outputImage, null, imageInfoImpl);
        Rect rect = this.cropRect;
        if (!rect.isEmpty()) {
            // Rect.intersect changes its receiver, so a copy keeps the caller's crop rect intact;
            // for example, crop (100,100,800,600) on a 640x480 output becomes (100,100,640,480),
            // and a crop with no overlap becomes an empty rect.
            Rect rect2 = new Rect(rect);
            if (!rect2.intersect(0, 0, imageProxyWrapper.width, imageProxyWrapper.height)) {
                rect2.setEmpty();
            }
            // The clipped rect is stored on the wrapper under its lock.
            synchronized (imageProxyWrapper.lock) {
                imageProxyWrapper.cropRect = rect2;
            }
        }
        this.analyzerCallback.analyze(imageProxyWrapper);
        // Completion comes after analyze, so the result only succeeds once the callback has
        // returned.
        this.completer.complete(null);
    }

    public ImageAnalysisDispatch(ImageAnalysisConfig imageAnalysisConfig, ImageProxy imageProxy, Matrix matrix, ImageProxy imageProxy2, Rect rect, AnalyzerCallback analyzerCallback, CompletableResult completableResult) {
        this.config = imageAnalysisConfig;
        this.image = imageProxy;
        this.matrix = matrix;
        this.outputImage = imageProxy2;
        this.cropRect = rect;
        this.analyzerCallback = analyzerCallback;
        this.completer = completableResult;
    }
}
