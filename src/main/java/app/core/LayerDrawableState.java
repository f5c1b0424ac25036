/*
 * Shared constant state for a container drawable: a growable array of child drawables, a parallel
 * array of state sets, and cached sizes derived from the children. The constructor either starts
 * empty or copies another state. When copying, children that expose a ConstantState are kept only
 * as pending states and are built on demand by getChild, or all at once by createPendingDrawables;
 * children without one are shared directly. Padding and size caches carry over only at equal
 * density, and addChild clears them. stateSets, stateSetCache and idMap are shared by reference
 * with the source state.
 */
package app.core;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.StateSet;

public final class LayerDrawableState extends Drawable.ConstantState {
    public int alpha;
    public boolean autoMirrored;
    public int baseChangingConfigurations;
    /**
     * Installed as the callback on every child built or added here.
     */
    public final DrawableWrapper callback;
    public int changingConfigurations;
    public ColorFilter colorFilter;
    public int density;
    public int drawableCount;
    /**
     * Only slots below drawableCount are in use; a slot stays null while its child is still
     * pending.
     */
    public Drawable[] drawables;
    public boolean hasColorFilter;
    public boolean hasOpacity;
    public boolean hasPadding;
    public boolean hasTint;
    public boolean hasTintMode;
    /**
     * Read by getCachedValue through a binary search over its sorted keys.
     */
    public SparseIntMap idMap;
    public int intrinsicHeight;
    public boolean intrinsicCached;
    public boolean intrinsicCheckedValid;
    public int intrinsicWidth;
    public int layoutDirection;
    public int minimumHeight;
    public int minimumWidth;
    public boolean mutated;
    public int opacity;
    public int opacityOverride;
    public boolean paddingCached;
    public boolean paddingCheckedValid;
    public Rect padding;
    /**
     * Maps child index to the ConstantState it will be built from; set to null once nothing is
     * pending.
     */
    public SparseArray pendingStates;
    public Resources resources;
    public StateSetCache stateSetCache;
    /**
     * Parallel to drawables: entry i is the state set matched against for child i.
     */
    public int[][] stateSets;
    public boolean themeChecked;
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
    public boolean tintEnabled;
    public boolean visibleOnChange;

    public LayerDrawableState(LayerDrawableState layerDrawableState, DrawableWrapper drawableWrapper, Resources resources) {
        Rect rect = null;
        this.mutated = false;
        this.tintEnabled = false;
        this.visibleOnChange = true;
        this.alpha = 0;
        this.opacityOverride = 0;
        this.callback = drawableWrapper;
        // Prefers the Resources argument and falls back to the source state's Resources.
        this.resources = resources != null ? resources : layerDrawableState != null ? layerDrawableState.resources : null;
        int i = 0;
        int resourceDensity = layerDrawableState != null ? layerDrawableState.density : 0;
        // A Resources argument overrides the density taken from the source state.
        resourceDensity = resources != null ? resources.getDisplayMetrics().densityDpi : resourceDensity;
        // A density of 0 becomes 160, the platform's default dpi. For example, with neither
        // Resources nor a source state, density is 160.
        this.density = resourceDensity == 0 ? 160 : resourceDensity;
        if (layerDrawableState != null) {
            this.baseChangingConfigurations = layerDrawableState.baseChangingConfigurations;
            this.changingConfigurations = layerDrawableState.changingConfigurations;
            // On every copy these two flags are set true, whatever the source held.
            this.paddingCheckedValid = true;
            this.hasPadding = true;
            this.mutated = layerDrawableState.mutated;
            this.tintEnabled = layerDrawableState.tintEnabled;
            this.visibleOnChange = layerDrawableState.visibleOnChange;
            this.layoutDirection = layerDrawableState.layoutDirection;
            this.alpha = layerDrawableState.alpha;
            this.opacityOverride = layerDrawableState.opacityOverride;
            this.autoMirrored = layerDrawableState.autoMirrored;
            this.colorFilter = layerDrawableState.colorFilter;
            this.hasColorFilter = layerDrawableState.hasColorFilter;
            this.tintList = layerDrawableState.tintList;
            this.tintMode = layerDrawableState.tintMode;
            this.hasTint = layerDrawableState.hasTint;
            this.hasTintMode = layerDrawableState.hasTintMode;
            // Cached sizes are in pixels for one density, so they are reused only when the
            // densities match; otherwise they are left for recomputation.
            if (layerDrawableState.density == this.density) {
                if (layerDrawableState.paddingCached) {
                    if (layerDrawableState.padding != null) {
                        // Copies the Rect so the two states do not share one mutable padding
                        // object.
                        rect = new Rect(layerDrawableState.padding);
                    }
                    this.padding = rect;
                    this.paddingCached = true;
                }
                if (layerDrawableState.intrinsicCached) {
                    this.intrinsicWidth = layerDrawableState.intrinsicWidth;
                    this.intrinsicHeight = layerDrawableState.intrinsicHeight;
                    this.minimumWidth = layerDrawableState.minimumWidth;
                    this.minimumHeight = layerDrawableState.minimumHeight;
                    this.intrinsicCached = true;
                }
            }
            if (layerDrawableState.hasOpacity) {
                this.opacity = layerDrawableState.opacity;
                this.hasOpacity = true;
            }
            if (layerDrawableState.themeChecked) {
                this.themeChecked = true;
            }
            Drawable[] drawableArr = layerDrawableState.drawables;
            // Same capacity as the source, but only children lacking a ConstantState are placed in
            // it here.
            this.drawables = new Drawable[drawableArr.length];
            this.drawableCount = layerDrawableState.drawableCount;
            SparseArray sparseArray = layerDrawableState.pendingStates;
            if (sparseArray != null) {
                // Cloned so that building children in this state does not remove entries from the
                // source's map.
                this.pendingStates = sparseArray.clone();
            } else {
                this.pendingStates = new SparseArray(this.drawableCount);
            }
            int i2 = this.drawableCount;
            while (i < i2) {
                Drawable drawable = drawableArr[i];
                if (drawable != null) {
                    Drawable.ConstantState constantState = drawable.getConstantState();
                    if (constantState != null) {
                        this.pendingStates.put(i, constantState);
                    } else {
                        // A child without a ConstantState cannot be rebuilt, so both states hold
                        // the same Drawable instance.
                        this.drawables[i] = drawableArr[i];
                    }
                }
                i++;
            }
        } else {
            // A new state starts with room for 10 children; addChild grows the capacity in steps
            // of 10.
            this.drawables = new Drawable[10];
            this.drawableCount = 0;
        }
        if (layerDrawableState != null) {
            // The state-set array is shared with the source, not copied.
            this.stateSets = layerDrawableState.stateSets;
        } else {
            this.stateSets = new int[this.drawables.length][];
        }
        if (layerDrawableState != null) {
            this.stateSetCache = layerDrawableState.stateSetCache;
            this.idMap = layerDrawableState.idMap;
        } else {
            this.stateSetCache = new StateSetCache();
            this.idMap = new SparseIntMap();
        }
    }

    /**
     * Returns the first child index whose state set matches the given states, scanning in
     * insertion order, or -1 when none matches.
     */
    public int indexOfStateSet(int[] iArr) {
        int[][] iArr2 = this.stateSets;
        int i = this.drawableCount;
        for (int i2 = 0; i2 < i; i2++) {
            if (StateSet.stateSetMatches(iArr2[i2], iArr)) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Appends a child and returns its index. When the arrays are full they grow by 10: for
     * example, with 10 children and capacity 10, both arrays become length 20 and the first 10
     * entries are copied.
     */
    public final int addChild(Drawable drawable2) {
        int i = this.drawableCount;
        if (i >= this.drawables.length) {
            int i2 = i + 10;
            Drawable[] drawableArr = new Drawable[i2];
            Drawable[] drawableArr2 = this.drawables;
            if (drawableArr2 != null) {
                System.arraycopy(drawableArr2, 0, drawableArr, 0, i);
            }
            this.drawables = drawableArr;
            int[][] iArr = new int[i2][];
            System.arraycopy(this.stateSets, 0, iArr, 0, i);
            this.stateSets = iArr;
        }
        // mutate keeps later changes to this child from reaching other drawables built from the
        // same constant state.
        drawable2.mutate();
        // Each child starts invisible; the second argument asks for its animation to restart.
        drawable2.setVisible(false, true);
        drawable2.setCallback(this.callback);
        this.drawables[i] = drawable2;
        this.drawableCount++;
        // The child's configuration mask is merged in, so getChangingConfigurations reports it
        // too.
        this.changingConfigurations |= drawable2.getChangingConfigurations();
        // A new child can change opacity, theme support, padding and size, so all of those caches
        // are invalidated.
        this.hasOpacity = false;
        this.themeChecked = false;
        this.padding = null;
        this.paddingCached = false;
        this.intrinsicCached = false;
        this.paddingCheckedValid = false;
        return i;
    }

    /**
     * Builds any pending children first, then takes the maximum of each measurement over all
     * children. For example, children 24 and 48 pixels wide give an intrinsic width of 48. With no
     * children, intrinsic width and height stay -1 (no intrinsic size) and the minimum sizes stay
     * 0.
     */
    public final void computeIntrinsicSize() {
        // The cache is marked valid before the loop runs.
        this.intrinsicCached = true;
        createPendingDrawables();
        int i = this.drawableCount;
        Drawable[] drawableArr = this.drawables;
        this.intrinsicHeight = -1;
        this.intrinsicWidth = -1;
        this.minimumHeight = 0;
        this.minimumWidth = 0;
        for (int i2 = 0; i2 < i; i2++) {
            Drawable drawable2 = drawableArr[i2];
            int intrinsicWidth2 = drawable2.getIntrinsicWidth();
            if (intrinsicWidth2 > this.intrinsicWidth) {
                this.intrinsicWidth = intrinsicWidth2;
            }
            int intrinsicHeight2 = drawable2.getIntrinsicHeight();
            if (intrinsicHeight2 > this.intrinsicHeight) {
                this.intrinsicHeight = intrinsicHeight2;
            }
            int minimumWidth2 = drawable2.getMinimumWidth();
            if (minimumWidth2 > this.minimumWidth) {
                this.minimumWidth = minimumWidth2;
            }
            int minimumHeight2 = drawable2.getMinimumHeight();
            if (minimumHeight2 > this.minimumHeight) {
                this.minimumHeight = minimumHeight2;
            }
        }
    }

    /**
     * Returns an existing child, or else builds it from its pending ConstantState, stores it, and
     * drops that pending entry. Returns null when the slot holds neither.
     */
    public final Drawable getChild(int i) {
        Drawable drawable2 = this.drawables[i];
        if (drawable2 != null) {
            return drawable2;
        }
        SparseArray sparseArray = this.pendingStates;
        if (sparseArray != null) {
            int indexOfKey = sparseArray.indexOfKey(i);
            if (indexOfKey >= 0) {
                Drawable newDrawable = ((Drawable.ConstantState) this.pendingStates.valueAt(indexOfKey)).newDrawable(this.resources);
                newDrawable.setLayoutDirection(this.layoutDirection);
                Drawable mutate = newDrawable.mutate();
                mutate.setCallback(this.callback);
                this.drawables[i] = mutate;
                this.pendingStates.removeAt(indexOfKey);
                // Resets the map to null once it is empty, so other methods treat "no pending
                // children" as null.
                if (this.pendingStates.size() == 0) {
                    this.pendingStates = null;
                }
                return mutate;
            }
        }
        return null;
    }

    /**
     * Looks up key i in idMap. A negative key, a missing key, or an entry holding the DELETED
     * sentinel all give 0.
     */
    public final int getCachedValue(int i) {
        Object num = 0;
        if (i < 0) {
            return 0;
        }
        SparseIntMap sparseIntMap = this.idMap;
        int index = SortedArrays.binarySearch(sparseIntMap.size, i, sparseIntMap.keys);
        if (index >= 0) {
            Object obj = sparseIntMap.values[index];
            if (obj != DeletedSentinel.DELETED) {
                num = obj;
            }
        }
        return (Integer) num;
    }

    /**
     * Builds every pending child exactly as getChild does, stores each at its key, then clears the
     * whole pending map in one step.
     */
    public final void createPendingDrawables() {
        SparseArray sparseArray = this.pendingStates;
        if (sparseArray != null) {
            int size = sparseArray.size();
            for (int i = 0; i < size; i++) {
                int keyAt = this.pendingStates.keyAt(i);
                Drawable.ConstantState constantState = (Drawable.ConstantState) this.pendingStates.valueAt(i);
                Drawable[] drawableArr = this.drawables;
                Drawable newDrawable = constantState.newDrawable(this.resources);
                newDrawable.setLayoutDirection(this.layoutDirection);
                Drawable mutate = newDrawable.mutate();
                mutate.setCallback(this.callback);
                drawableArr[keyAt] = mutate;
            }
            this.pendingStates = null;
        }
    }

    /**
     * Returns true as soon as one child can apply a theme, checking a built child or else that
     * child's pending ConstantState.
     */
    @Override
    public final boolean canApplyTheme() {
        int i = this.drawableCount;
        Drawable[] drawableArr = this.drawables;
        for (int i2 = 0; i2 < i; i2++) {
            Drawable drawable2 = drawableArr[i2];
            if (drawable2 != null) {
                if (drawable2.canApplyTheme()) {
                    return true;
                }
            } else {
                Drawable.ConstantState constantState = (Drawable.ConstantState) this.pendingStates.get(i2);
                if (constantState != null && constantState.canApplyTheme()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int getChangingConfigurations() {
        // Reports the union of the inherited mask and the masks of the added children.
        return this.baseChangingConfigurations | this.changingConfigurations;
    }

    @Override
    public final Drawable newDrawable() {
        // Builds the wrapper with no Resources; the other overload passes Resources through.
        return new DrawableWrapper(this, null);
    }

    @Override
    public final Drawable newDrawable(Resources resources2) {
        return new DrawableWrapper(this, resources2);
    }
}
