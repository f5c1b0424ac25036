/*
 * Keeps one view's settings in four mutable setting objects, covering item layout, dimensions,
 * constraints and transforms, plus a tag map and a view id, and the constructor gives all of them
 * default values. applyTo copies only the constraint settings onto a ViewLayoutParams. It then
 * sets the start and end margins through the params' setters and calls refresh. clone starts from
 * a newly constructed snapshot and overwrites its setting objects field by field from this one.
 * The tag map is not copied, so the copy keeps the empty map its own constructor made.
 */
package app.core;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds the layout, constraint and transform settings of a view that can be applied to
 * {@link ViewLayoutParams}.
 */
public final class ConstraintSnapshot {
    /**
     * The constructor does not set this, so it starts at 0; clone carries it over and applyTo
     * never reads it.
     */
    public int viewId;

    /**
     * The four setting objects are final and built once per snapshot, so clone writes into the
     * copy's own instances instead of replacing them with new ones.
     */
    public final ItemLayoutParams layout;
    public final DimensionSettings motion;
    public final ConstraintSettings constraints;
    public final TransformSettings propertySet;
    /**
     * Raw map that clone does not copy: a copy gets the empty map made by its own constructor, and
     * applyTo ignores it too.
     */
    public HashMap tags;

    /**
     * The defaults use -1 for ids, anchors, chain styles and steps, Float.NaN for ratios and
     * pivots, and Integer.MIN_VALUE for most match sizes and both weights. Scale and weight
     * factors start at 1.0, and rotations, translations and margins start at 0. width, height,
     * tagName and the referenced-id array and holder are not set here, so they keep whatever
     * ConstraintSettings gives them.
     */
    public ConstraintSnapshot() {
        ItemLayoutParams layout = new ItemLayoutParams();
        layout.typeIndex = 0;
        layout.spanCount = 0;
        // weight starts at 1.0 and ratio at NaN, while typeIndex and spanCount start at 0; clone
        // copies all four.
        layout.weight = 1.0F;
        layout.ratio = Float.NaN;
        this.layout = layout;
        DimensionSettings motion = new DimensionSettings();
        motion.index = -1;
        motion.mode = 0;
        motion.height = -1;
        motion.horizontalRatio = Float.NaN;
        motion.verticalRatio = Float.NaN;
        motion.ratio = Float.NaN;
        motion.targetId = -1;
        motion.label = null;
        motion.step = -1;
        this.motion = motion;
        ConstraintSettings constraints = new ConstraintSettings();
        constraints.inUse = false;
        constraints.guideBeginId = -1;
        constraints.guideEndId = -1;
        constraints.guidePercent = -1.0F;
        constraints.visibleFlag = true;
        constraints.leftToLeft = -1;
        constraints.leftToRight = -1;
        constraints.rightToLeft = -1;
        constraints.rightToRight = -1;
        constraints.topToTop = -1;
        constraints.topToBottom = -1;
        constraints.bottomToTop = -1;
        constraints.bottomToBottom = -1;
        constraints.baselineToBaseline = -1;
        constraints.startToStart = -1;
        constraints.startToEnd = -1;
        constraints.endToStart = -1;
        constraints.endToEnd = -1;
        constraints.circleConstraint = -1;
        constraints.circleAngle = -1;
        constraints.horizontalBias = 0.5F;
        constraints.verticalBias = 0.5F;
        constraints.referencedIds = null;
        constraints.baselineAnchor = -1;
        constraints.visibilityMode = 0;
        constraints.circleRadius = 0.0F;
        constraints.horizontalChainStyle = -1;
        constraints.verticalChainStyle = -1;
        constraints.visibilityState = -1;
        constraints.leftMargin = 0;
        constraints.rightMargin = 0;
        constraints.topMargin = 0;
        constraints.bottomMargin = 0;
        constraints.marginEnd = 0;
        constraints.marginStart = 0;
        constraints.matchWidthMode = 0;
        constraints.matchHeightMode = Integer.MIN_VALUE;
        constraints.matchMinWidth = Integer.MIN_VALUE;
        constraints.matchMinHeight = Integer.MIN_VALUE;
        constraints.matchMaxWidth = Integer.MIN_VALUE;
        constraints.matchMaxHeight = Integer.MIN_VALUE;
        constraints.horizontalWeight = Integer.MIN_VALUE;
        constraints.verticalWeight = Integer.MIN_VALUE;
        // goneStartMargin and goneTopMargin start at -1.0F, while goneEndMargin and
        // goneBottomMargin start at 0; applyTo and clone pass each value through as it is.
        constraints.goneStartMargin = -1.0F;
        constraints.goneTopMargin = -1.0F;
        constraints.goneEndMargin = 0;
        constraints.goneBottomMargin = 0;
        constraints.horizontalChainMode = 0;
        constraints.verticalChainMode = 0;
        constraints.chainHeadOffset = 0;
        constraints.chainTailOffset = 0;
        constraints.chainStartHead = 0;
        constraints.chainEndHead = 0;
        constraints.horizontalScale = 1.0F;
        constraints.verticalScale = 1.0F;
        constraints.rotationId = -1;
        constraints.alignMode = 0;
        constraints.layoutDirection = -1;
        constraints.applyMatchWidth = false;
        constraints.applyMatchHeight = false;
        constraints.flagEnabled = true;
        constraints.spanPriority = 0;
        this.constraints = constraints;
        TransformSettings propertySet = new TransformSettings();
        propertySet.rotation = 0.0F;
        propertySet.rotationX = 0.0F;
        propertySet.rotationY = 0.0F;
        propertySet.scaleX = 1.0F;
        propertySet.scaleY = 1.0F;
        // Pivots start as NaN and pivotTarget as -1; together with scale 1.0 and zero rotation and
        // translation, the default transform is the identity.
        propertySet.pivotX = Float.NaN;
        propertySet.pivotY = Float.NaN;
        propertySet.pivotTarget = -1;
        propertySet.translationX = 0.0F;
        propertySet.translationY = 0.0F;
        propertySet.translationZ = 0.0F;
        propertySet.applyElevation = false;
        propertySet.elevation = 0.0F;
        this.propertySet = propertySet;
        this.tags = new HashMap<>();
    }

    /**
     * Applies the stored layout configuration to the provided {@link ViewLayoutParams}.
     *
     * @param view layout parameters to update
     */
    public final void applyTo(ViewLayoutParams view) {
        // Only the constraint settings reach the params. layout, motion, propertySet and tags are
        // not applied. rotationId, alignMode, layoutDirection, inUse, visibleFlag and flagEnabled
        // are left out as well.
        ConstraintSettings settings = this.constraints;
        // Fields are copied one to one under the same names with no checks or conversion, so
        // sentinels such as -1 and Integer.MIN_VALUE reach the params unchanged.
        view.leftToLeft = settings.leftToLeft;
        view.leftToRight = settings.leftToRight;
        view.rightToLeft = settings.rightToLeft;
        view.rightToRight = settings.rightToRight;
        view.topToTop = settings.topToTop;
        view.topToBottom = settings.topToBottom;
        view.bottomToTop = settings.bottomToTop;
        view.bottomToBottom = settings.bottomToBottom;
        view.baselineToBaseline = settings.baselineToBaseline;
        view.startToStart = settings.startToStart;
        view.startToEnd = settings.startToEnd;
        view.endToStart = settings.endToStart;
        view.endToEnd = settings.endToEnd;
        view.circleConstraint = settings.circleConstraint;
        view.circleAngle = settings.circleAngle;
        view.leftMargin = settings.leftMargin;
        view.rightMargin = settings.rightMargin;
        view.topMargin = settings.topMargin;
        view.bottomMargin = settings.bottomMargin;
        view.horizontalWeight = settings.horizontalWeight;
        view.verticalWeight = settings.verticalWeight;
        view.matchWidthMode = settings.matchWidthMode;
        view.matchHeightMode = settings.matchHeightMode;
        view.matchMinHeight = settings.matchMinHeight;
        view.matchMaxHeight = settings.matchMaxHeight;
        view.matchMinWidth = settings.matchMinWidth;
        view.matchMaxWidth = settings.matchMaxWidth;
        view.horizontalBias = settings.horizontalBias;
        view.verticalBias = settings.verticalBias;
        view.baselineAnchor = settings.baselineAnchor;
        view.visibilityMode = settings.visibilityMode;
        view.circleRadius = settings.circleRadius;
        // This is a reference assignment, so after the call the params and this snapshot hold the
        // same referencedIds object.
        view.referencedIds = settings.referencedIds;
        view.horizontalChainStyle = settings.horizontalChainStyle;
        view.verticalChainStyle = settings.verticalChainStyle;
        view.goneStartMargin = settings.goneStartMargin;
        view.goneTopMargin = settings.goneTopMargin;
        view.goneBottomMargin = settings.goneBottomMargin;
        view.goneEndMargin = settings.goneEndMargin;
        view.applyMatchWidth = settings.applyMatchWidth;
        view.applyMatchHeight = settings.applyMatchHeight;
        view.horizontalChainMode = settings.horizontalChainMode;
        view.verticalChainMode = settings.verticalChainMode;
        view.chainHeadOffset = settings.chainHeadOffset;
        view.chainTailOffset = settings.chainTailOffset;
        view.chainStartHead = settings.chainStartHead;
        view.chainEndHead = settings.chainEndHead;
        view.horizontalScale = settings.horizontalScale;
        view.verticalScale = settings.verticalScale;
        view.visibilityState = settings.visibilityState;
        view.guidePercent = settings.guidePercent;
        view.guideBeginId = settings.guideBeginId;
        view.guideEndId = settings.guideEndId;
        // The constructor never gives width and height values, so unless a caller sets them,
        // ConstraintSettings' own defaults reach the params.
        view.width = settings.width;
        view.height = settings.height;
        String str = settings.tagName;
        // A null tagName leaves the params' existing tagName in place instead of clearing it;
        // every other field here is overwritten unconditionally.
        if (str != null) {
            view.tagName = str;
        }
        view.spanPriority = settings.spanPriority;
        // The start and end margins go through setters after all the direct fields, and refresh is
        // called only once both have been set.
        view.setMarginStart(settings.marginStart);
        view.setMarginEnd(settings.marginEnd);
        view.refresh();
    }

    /**
     * Creates a copy of the stored settings; the tag map of the copy starts empty.
     *
     * @return cloned {@link ConstraintSnapshot}
     */
    @Override
    public final Object clone() {
        // The copy begins as a default snapshot, every setting below is copied over it, and tags
        // stays as its new empty map.
        ConstraintSnapshot copy = new ConstraintSnapshot();
        ConstraintSettings target = copy.constraints;
        // This call and the other getClass() calls below only dereference the object, so a null
        // would throw NullPointerException; the result is discarded.
        target.getClass();
        ConstraintSettings source = this.constraints;
        // inUse, visibleFlag and flagEnabled are copied here even though applyTo never passes them
        // on to the params.
        target.inUse = source.inUse;
        target.width = source.width;
        target.height = source.height;
        target.guideBeginId = source.guideBeginId;
        target.guideEndId = source.guideEndId;
        target.guidePercent = source.guidePercent;
        target.visibleFlag = source.visibleFlag;
        target.leftToLeft = source.leftToLeft;
        target.leftToRight = source.leftToRight;
        target.rightToLeft = source.rightToLeft;
        target.rightToRight = source.rightToRight;
        target.topToTop = source.topToTop;
        target.topToBottom = source.topToBottom;
        target.bottomToTop = source.bottomToTop;
        target.bottomToBottom = source.bottomToBottom;
        target.baselineToBaseline = source.baselineToBaseline;
        target.startToStart = source.startToStart;
        target.startToEnd = source.startToEnd;
        target.endToStart = source.endToStart;
        target.endToEnd = source.endToEnd;
        target.circleConstraint = source.circleConstraint;
        target.circleAngle = source.circleAngle;
        target.horizontalBias = source.horizontalBias;
        target.verticalBias = source.verticalBias;
        // referencedIds is shared, not duplicated, so both snapshots point at one object; only
        // referencedIdArray gets its own array below.
        target.referencedIds = source.referencedIds;
        target.baselineAnchor = source.baselineAnchor;
        target.visibilityMode = source.visibilityMode;
        target.circleRadius = source.circleRadius;
        target.horizontalChainStyle = source.horizontalChainStyle;
        target.verticalChainStyle = source.verticalChainStyle;
        target.visibilityState = source.visibilityState;
        target.leftMargin = source.leftMargin;
        target.rightMargin = source.rightMargin;
        target.topMargin = source.topMargin;
        target.bottomMargin = source.bottomMargin;
        target.marginEnd = source.marginEnd;
        target.marginStart = source.marginStart;
        target.matchWidthMode = source.matchWidthMode;
        target.matchHeightMode = source.matchHeightMode;
        target.matchMinWidth = source.matchMinWidth;
        target.matchMinHeight = source.matchMinHeight;
        target.matchMaxWidth = source.matchMaxWidth;
        target.matchMaxHeight = source.matchMaxHeight;
        target.horizontalWeight = source.horizontalWeight;
        target.verticalWeight = source.verticalWeight;
        target.goneStartMargin = source.goneStartMargin;
        target.goneTopMargin = source.goneTopMargin;
        target.goneEndMargin = source.goneEndMargin;
        target.goneBottomMargin = source.goneBottomMargin;
        target.horizontalChainMode = source.horizontalChainMode;
        target.verticalChainMode = source.verticalChainMode;
        target.chainHeadOffset = source.chainHeadOffset;
        target.chainTailOffset = source.chainTailOffset;
        target.chainStartHead = source.chainStartHead;
        target.chainEndHead = source.chainEndHead;
        target.horizontalScale = source.horizontalScale;
        target.verticalScale = source.verticalScale;
        target.rotationId = source.rotationId;
        target.alignMode = source.alignMode;
        target.layoutDirection = source.layoutDirection;
        target.tagName = source.tagName;
        int[] ids = source.referencedIdArray;
        // The array is duplicated only when it exists and no holder is set. For example, ids = {4,
        // 9} with a null holder gives the copy a new {4, 9} that can change without touching this
        // snapshot. When a holder is present, the copy's array is null and only the holder, shared
        // by reference on the next line, is carried over.
        if (ids == null || source.referencedIdsHolder != null) {
            target.referencedIdArray = null;
        } else {
            target.referencedIdArray = Arrays.copyOf(ids, ids.length);
        }
        target.referencedIdsHolder = source.referencedIdsHolder;
        target.applyMatchWidth = source.applyMatchWidth;
        target.applyMatchHeight = source.applyMatchHeight;
        target.flagEnabled = source.flagEnabled;
        target.spanPriority = source.spanPriority;
        // All motion settings are copied.
        DimensionSettings motionTarget = copy.motion;
        motionTarget.getClass();
        DimensionSettings motionSource = this.motion;
        motionSource.getClass();
        motionTarget.index = motionSource.index;
        motionTarget.height = motionSource.height;
        motionTarget.verticalRatio = motionSource.verticalRatio;
        motionTarget.horizontalRatio = motionSource.horizontalRatio;
        motionTarget.mode = motionSource.mode;
        motionTarget.ratio = motionSource.ratio;
        motionTarget.targetId = motionSource.targetId;
        motionTarget.label = motionSource.label;
        motionTarget.step = motionSource.step;
        // The four item layout fields the constructor sets are copied one by one; typeIndex passes
        // through a local first but is copied like the others.
        ItemLayoutParams layoutSource = this.layout;
        int i = layoutSource.typeIndex;
        ItemLayoutParams layoutTarget = copy.layout;
        layoutTarget.typeIndex = i;
        layoutTarget.weight = layoutSource.weight;
        layoutTarget.ratio = layoutSource.ratio;
        layoutTarget.spanCount = layoutSource.spanCount;
        // Each of the thirteen transform fields the constructor sets is copied, so pivots that are
        // NaN here stay NaN in the copy.
        TransformSettings propertyTarget = copy.propertySet;
        propertyTarget.getClass();
        TransformSettings propertySource = this.propertySet;
        propertySource.getClass();
        propertyTarget.rotation = propertySource.rotation;
        propertyTarget.rotationX = propertySource.rotationX;
        propertyTarget.rotationY = propertySource.rotationY;
        propertyTarget.scaleX = propertySource.scaleX;
        propertyTarget.scaleY = propertySource.scaleY;
        propertyTarget.pivotX = propertySource.pivotX;
        propertyTarget.pivotY = propertySource.pivotY;
        propertyTarget.pivotTarget = propertySource.pivotTarget;
        propertyTarget.translationX = propertySource.translationX;
        propertyTarget.translationY = propertySource.translationY;
        propertyTarget.translationZ = propertySource.translationZ;
        propertyTarget.applyElevation = propertySource.applyElevation;
        propertyTarget.elevation = propertySource.elevation;
        // viewId is copied last, and the result comes back typed as Object, so a caller needs a
        // cast to use it as a ConstraintSnapshot.
        copy.viewId = this.viewId;
        return copy;
    }
}
