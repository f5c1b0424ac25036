/*
 * Models a zero-thickness guideline widget for a constraint solver, in which one anchor fills
 * every anchor slot and orientation picks which anchor that is. addConstraints ties that anchor to
 * the parent's start or end anchors in one of three ways: a fixed begin offset, a fixed end
 * offset, or a percent of the parent's end. applyConstraints then reads the solved anchor position
 * into offsetX or offsetY and stretches the widget across the parent. setAnchorMargin sets
 * needsRedraw, which makes the next addConstraints pin a connected anchor at its margin instead
 * and then clear the flag.
 */
package app.core;

public final class GuidelineHelper extends WidgetBase {
    /**
     * isDirty and isPendingUpdate both report needsRedraw, which setAnchorMargin sets and the
     * margin path in addConstraints clears.
     */
    @Override
    public final boolean isDirty() {
        return needsRedraw;
    }

    @Override
    public final boolean isPendingUpdate() {
        return needsRedraw;
    }

    /**
     * A value of -1 means unset. addConstraints tries beginOffset first, then endOffset, then
     * percent, so the first one that is set wins.
     */
    public int beginOffset = -1;
    public int endOffset = -1;
    /**
     * Starts as endAnchor, which matches the default orientation 0. setOrientation swaps it to
     * startAnchor for orientation 1.
     */
    public ConstraintAnchor anchor = endAnchor;
    public boolean needsRedraw;
    public int orientation = 0;
    public float percent = -1.0f;

    {
        // The initializer runs after the field initializers, so anchor is already assigned. It
        // leaves that single anchor as the only entry in anchorList and in every slot of anchors.
        anchorList.clear();
        anchorList.add(anchor);
        for (int i = 0; i < anchors.length; i++) {
            anchors[i] = anchor;
        }
    }

    @Override
    public final ConstraintAnchor getAnchor(int anchorType) {
        // Gives back the anchor only for sides 1 and 3 when orientation is 1, or for sides 2 and 4
        // when orientation is 0. Every other combination returns null.
        switch (LogHelper.toSide(anchorType)) {
            case 1:
            case 3:
                if (orientation == 1) return anchor;
                break;
            case 2:
            case 4:
                if (orientation == 0) return anchor;
                break;
        }

        return null;
    }

    @Override
    public final boolean supportsWrapContent() {
        return true;
    }

    /**
     * Update this guideline linear variable
     *
     * @param linearSystem solver
     */
    @Override
    public final void applyConstraints(Solver linearSystem, boolean isRTL) {
        // Without a parent there is no size to copy, so the offsets and size keep their previous
        // values.
        if (parent == null) {
            return;
        }
        // p is the solved anchor position. Orientation 1 puts it in offsetX with full parent width
        // and zero height; otherwise it goes to offsetY with full parent height and zero width.
        int p = Solver.sizeOf(anchor);
        if (orientation == 1) {
            offsetX = p;
            offsetY = 0;
            setWidth(parent.getWidth());
            setHeight(0);
        } else {
            offsetX = 0;
            offsetY = p;
            setHeight(parent.getHeight());
            setWidth(0);
        }
    }

    public final void setAnchorMargin(int margin) {
        anchor.setMargin(margin);
        needsRedraw = true;
    }

    public final void setOrientation(int orientation) {
        // An unchanged orientation returns early, so the current anchor and lists stay as they
        // are.
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;

        // Rebuilds the same single-anchor layout as the initializer: startAnchor for orientation
        // 1, endAnchor otherwise.
        anchorList.clear();
        if (this.orientation == 1) {
            anchor = startAnchor;
        } else {
            anchor = endAnchor;
        }
        anchorList.add(anchor);
        for (int i = 0; i < anchors.length; i++) {
            anchors[i] = anchor;
        }
    }

    @Override
    public final void addConstraints(Solver system, boolean isRTL) {
        // The cast comes before the null check, and a null parent passes the cast and returns
        // here.
        ParentWidget parentWidget = (ParentWidget) parent;
        if (parentWidget == null) return;
        // For orientation 1 the code uses parent anchors 2 and 4 and dimensionBehaviour[0]. For
        // orientation 0 it switches to anchors 3 and 5 and dimensionBehaviour[1]. parentWrapWidth
        // is true only when that entry equals 2.
        ConstraintAnchor startAnchor = parentWidget.getAnchor(2);
        ConstraintAnchor endAnchor = parentWidget.getAnchor(4);
        WidgetBase widgetParent = parent;
        boolean parentWrapWidth =
                widgetParent != null && widgetParent.dimensionBehaviour[0] == 2;
        if (orientation == 0) {
            startAnchor = parentWidget.getAnchor(3);
            endAnchor = parentWidget.getAnchor(5);
            widgetParent = parent;
            parentWrapWidth =
                    widgetParent != null && widgetParent.dimensionBehaviour[1] == 2;
        }
        // After a margin change on a connected anchor, the guideline is fixed to its margin by
        // equality and the offset-specific alignments are still added. Then it returns without the
        // offset or percent constraints, and clearing needsRedraw sends the next pass down the
        // normal path.
        if (needsRedraw && this.anchor.connected) {
            SolverVariable guidelineVariable = system.createVariable(this.anchor);
            system.setEquality(guidelineVariable, this.anchor.getMargin());
            if (this.beginOffset != -1) {
                if (parentWrapWidth) {
                    system.addAlignment(
                            system.createVariable(endAnchor),
                            guidelineVariable,
                            0,
                            5);
                }
            } else if (this.endOffset != -1) {
                if (parentWrapWidth) {
                    SolverVariable parentEnd = system.createVariable(endAnchor);
                    system.addAlignment(
                            guidelineVariable,
                            system.createVariable(startAnchor),
                            0,
                            5);
                    system.addAlignment(
                            parentEnd,
                            guidelineVariable,
                            0,
                            5);
                }
            }
            needsRedraw = false;
            return;
        }
        // Places the guideline beginOffset past the parent's start. When parentWrapWidth holds,
        // the parent's end is also aligned against the guideline.
        if (this.beginOffset != -1) {
            SolverVariable guidelineVariable = system.createVariable(this.anchor);
            system.addConstraint(
                    guidelineVariable,
                    system.createVariable(startAnchor),
                    beginOffset,
                    8);
            if (parentWrapWidth) {
                system.addAlignment(
                        system.createVariable(endAnchor),
                        guidelineVariable,
                        0,
                        5);
            }
        } else if (this.endOffset != -1) {
            SolverVariable guidelineVariable = system.createVariable(this.anchor);
            SolverVariable parentEnd = system.createVariable(endAnchor);
            // Negated so that the guideline sits endOffset before the parent's end. For example,
            // endOffset 20 becomes an offset of -20 from parentEnd.
            system.addConstraint(
                    guidelineVariable,
                    parentEnd,
                    -endOffset,
                    8);
            if (parentWrapWidth) {
                system.addAlignment(
                        guidelineVariable,
                        system.createVariable(startAnchor), 0,
                        5);
                system.addAlignment(
                        parentEnd,
                        guidelineVariable,
                        0,
                        5);
            }
        } else if (this.percent != -1) {
            // Builds a row with coefficient -1 on the guideline and percent on the parent's end.
            // For example, percent 0.25 gives -1·guideline + 0.25·parentEnd. This row is the only
            // thing added, and the start anchor is not used.
            SolverVariable guidelineVariable = system.createVariable(this.anchor);
            SolverVariable parentEnd = system.createVariable(endAnchor);
            float percent = this.percent;
            SolverRow r = system.createRow();
            r.variables.put(guidelineVariable, -1f);
            r.variables.put(parentEnd, percent);
            system.addRow(r);
        }
    }
}
