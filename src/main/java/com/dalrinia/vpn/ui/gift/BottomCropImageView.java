package com.dalrinia.vpn.ui.gift;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Масштабирует арт так, чтобы он заполнил вид целиком, и прижимает его низ к
 * низу вида: лишнее срезается сверху, по горизонтали картинка центрируется.
 * Если у картинки нет собственного размера, она растягивается на весь вид.
 */
public final class BottomCropImageView extends AppCompatImageView {

    public BottomCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * The matrix depends on the view size, so it is rebuilt on every layout.
     */
    @Override
    public boolean setFrame(int l, int t, int r, int b) {
        final boolean changed = super.setFrame(l, t, r, b);
        applyBottomCrop();
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyBottomCrop();
    }

    public final void applyBottomCrop() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Padding is subtracted because the image matrix is applied inside the padded area.
        float viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        float imgW = drawable.getIntrinsicWidth();
        float imgH = drawable.getIntrinsicHeight();
        if (viewW <= 0 || viewH <= 0) {
            return;
        }
        // Drawables without an intrinsic size (reported as -1) are stretched instead. MATRIX is
        // restored below once a sized drawable arrives.
        if (imgW <= 0 || imgH <= 0) {
            if (getScaleType() != ScaleType.FIT_XY) {
                setScaleType(ScaleType.FIT_XY);
            }
            return;
        }
        if (getScaleType() != ScaleType.MATRIX) {
            setScaleType(ScaleType.MATRIX);
        }
        // Example: a 300x400 view and a 100x200 image give scale max(3, 2) = 3, so the image is
        // 300x600, dx = 0, and dy = -200 cuts 200 px off the top.
        float scale = Math.max(viewW / imgW, viewH / imgH);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        float dx = (viewW - imgW * scale) / 2f;
        // Низ арта — в низ лицевой части; верх уезжает за границу и режется.
        float dy = viewH - imgH * scale;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
