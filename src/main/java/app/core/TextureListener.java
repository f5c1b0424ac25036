/*
 * SurfaceTextureListener whose kind decides what its owner is. For kind 0 the owner is an ix:
 * becoming available or changing size stores the size as a yx2 and calls e(), destruction returns
 * false, and frame updates are ignored. For any other kind the owner is an r73: f tracks the live
 * SurfaceTexture, becoming available calls m() or, while the future g is pending, signals h.k,
 * destruction defers release until g completes and keeps the texture in j, and each frame update
 * completes and clears the completer held in k.
 */
package app.core;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import app.core.c04;
import app.core.ht;
import app.core.ix;
import app.core.lt;
import app.core.oa0;
import app.core.p31;
import app.core.r73;
import app.core.vc4;
import app.core.yx2;

import java.util.Objects;

import java.util.concurrent.Executor;

public final class TextureListener implements TextureView.SurfaceTextureListener {
    public final int kind;
    public final Object owner;

    public TextureListener(Object obj, int i) {
        this.kind = i;
        this.owner = obj;
    }

    private final void ignoreTexture(SurfaceTexture observable) {
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture observable, int i, int i2) {
        switch (this.kind) {
        case 0:
            // Availability is handled as a size change, so both events run the same update.
            onSurfaceTextureSizeChanged(observable, i, i2);
            break;
        default:
            c04.h("TextureViewImpl");
            r73 owner = (r73) this.owner;
            owner.f = observable;
            // While g is still pending, h.k is signalled instead of calling m().
            if (owner.g != null) {
                owner.h.getClass();
                Objects.toString(owner.h);
                c04.h("TextureViewImpl");
                owner.h.k.a();
                break;
            } else {
                owner.m();
                break;
            }
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture observable) {
        boolean result;
        switch (this.kind) {
        case 0:
            // Returning false tells TextureView not to release the SurfaceTexture itself.
            return false;
        default:
            r73 owner = (r73) this.owner;
            owner.f = null;
            lt future = owner.g;
            // While g is pending, returning false keeps the texture alive; vc4 runs after g
            // finishes, on the executor that oa0.d returns for the view's context.
            if (future != null) {
                vc4 callback = new vc4(20, this, observable, false);
                Executor executor = oa0.d(owner.e.getContext());
                future.addListener(new p31(future, 0, callback), executor);
                // j holds the texture whose release has been deferred.
                owner.j = observable;
                result = false;
            } else {
                c04.h("TextureViewImpl");
                // With no pending future, returning true lets TextureView release the texture.
                result = true;
            }
            return result;
        }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture observable, int i, int i2) {
        switch (this.kind) {
        case 0:
            ix owner = (ix) this.owner;
            owner.m0 = new yx2(i, i2);
            owner.e();
            break;
        default:
            c04.h("TextureViewImpl");
            break;
        }
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture observable) {
        switch (this.kind) {
        case 0:
            return;
        default:
            r73 owner = (r73) this.owner;
            // getAndSet(null) removes the completer atomically, so each one is completed at most
            // once even if frames arrive quickly.
            ht completer = (ht) owner.k.getAndSet(null);
            if (completer != null) {
                completer.b(null);
                break;
            }
            break;
        }
    }
}
