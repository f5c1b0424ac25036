/*
 * Wraps either a platform ContentInfo.Builder (kind 0) or a built ContentInfo (kind 1) in one
 * class. The ClipData constructor creates a builder through Api31Helper. Its setters change that
 * builder, and build produces a new kind 1 wrapper inside a ContentPayload. The getters and unwrap
 * cast to ContentInfo, so they work only on kind 1 instances; the setters and build work only on
 * kind 0 instances.
 */
package app.core;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public final class ContentInfoWrapper implements ContentInfoProvider, ContentInfoBuilder {
    // 0: wraps a ContentInfo.Builder, 1: wraps a built ContentInfo
    public final int kind;
    public final Object wrapped;

    public ContentInfoWrapper(ClipData clip, int source) {
        this.kind = 0;
        this.wrapped = Api31Helper.create(clip, source);
    }

    @Override
    public ContentPayload build() {
        // Leaves this builder wrapper as it is; the result is a separate kind 1 wrapper.
        return new ContentPayload(new ContentInfoWrapper(((ContentInfo.Builder) this.wrapped).build()));
    }

    @Override
    public ClipData getClip() {
        return ((ContentInfo) this.wrapped).getClip();
    }

    @Override
    public int getFlags() {
        return ((ContentInfo) this.wrapped).getFlags();
    }

    @Override
    public ContentInfo unwrap() {
        return (ContentInfo) this.wrapped;
    }

    @Override
    public int getSource() {
        return ((ContentInfo) this.wrapped).getSource();
    }

    @Override
    public void setFlags(int flags) {
        ((ContentInfo.Builder) this.wrapped).setFlags(flags);
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        ((ContentInfo.Builder) this.wrapped).setLinkUri(linkUri);
    }

    @Override
    public void setExtras(Bundle extras) {
        ((ContentInfo.Builder) this.wrapped).setExtras(extras);
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                return "ContentInfoCompat{" + ((ContentInfo) this.wrapped) + "}";
            default:
                return super.toString();
        }
    }

    public ContentInfoWrapper(ContentInfo wrapped) {
        this.kind = 1;
        // Fails fast on a null ContentInfo, because getClass throws NullPointerException.
        wrapped.getClass();
        this.wrapped = wrapped;
    }
}
