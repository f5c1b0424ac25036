/*
 * Bundles four orderings selected by kind: apps by a base order then by collated name, aspect
 * ratios by how well they cover a reference rectangle, scored items by descending similarity to a
 * reference item, and script values with undefined last and an optional script function. primary
 * and secondary hold what each kind needs, so a mismatch fails with ClassCastException at compare
 * time.
 */
package app.core;

import android.graphics.RectF;
import android.util.Rational;

import com.dalrinia.transport.dto.AppInfo;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

public final class SortComparator2 implements Comparator {
    public final int kind;
    public final Object primary;
    public final Object secondary;

    public SortComparator2(SimilarityScorer similarityScorer, ScoredItem scoredItem) {
        this.kind = 2;
        this.secondary = similarityScorer;
        this.primary = scoredItem;
    }

    /**
     * secondary must be set before toTargetRect runs, because toTargetRect reads the target ratio
     * from it; a null target defaults to 4:3.
     */
    public SortComparator2(Rational rational, Rational rational2) {
        this.kind = 1;
        this.secondary = rational2 == null ? new Rational(4, 3) : rational2;
        this.primary = toTargetRect(rational);
    }

    public SortComparator2(Object obj, int i, Object obj2) {
        this.kind = i;
        this.primary = obj;
        this.secondary = obj2;
    }

    /**
     * Both rectangles start at the origin, so their overlap is the smaller width times the smaller
     * height; for 4x2.25 and 3x3 that is 3 x 2.25 = 6.75.
     */
    public static float intersectionArea(RectF rectF, RectF rectF2) {
        return (rectF.width() < rectF2.width() ? rectF.width() : rectF2.width()) * (rectF.height() < rectF2.height() ? rectF.height() : rectF2.height());
    }

    /**
     * Fits the given ratio inside the target ratio's rectangle: a wider ratio keeps the target
     * width, a narrower one keeps the target height. With target 4:3, 16:9 gives 4 by 9*4/16 =
     * 2.25, and 1:1 gives 1*3/1 = 3 by 3.
     */
    public RectF toTargetRect(Rational rational) {
        Rational targetRatio = (Rational) this.secondary;
        return rational.floatValue() == targetRatio.floatValue() ? new RectF(0.0f, 0.0f, targetRatio.getNumerator(), targetRatio.getDenominator()) : rational.floatValue() > targetRatio.floatValue() ? new RectF(0.0f, 0.0f, targetRatio.getNumerator(), (float) rational.getDenominator() * targetRatio.getNumerator() / rational.getNumerator()) : new RectF(0.0f, 0.0f, (float) rational.getNumerator() * targetRatio.getDenominator() / rational.getDenominator(), targetRatio.getDenominator());
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        int signum;
        switch (this.kind) {
            case 0:
                int compare = ((AppOrderComparator) this.primary).compare(obj, obj2);
                if (compare != 0) {
                    return compare;
                }
                AppInfo appInfo = (AppInfo) obj2;
                AppInfo appInfo2 = (AppInfo) obj;
                // Ties in the base order fall back to ascending app names under the Collator.
                return ((Collator) this.secondary).compare(appInfo2.getAppName(), appInfo.getAppName());
            case 1:
                Rational rational = (Rational) obj;
                Rational rational2 = (Rational) obj2;
                if (rational.equals(rational2)) {
                    return 0;
                }
                Object obj3 = this.primary;
                RectF targetRect = toTargetRect(rational);
                RectF targetRect2 = toTargetRect(rational2);
                // A candidate covers the reference when its fitted rectangle is at least as wide
                // and as tall. Covering candidates come first, the smaller area winning among
                // them; otherwise the larger overlap wins. With reference 4x2.25, 16:9 (area 9)
                // beats 4:3 (area 12), and both beat 1:1 (3x3), which is too narrow.
                boolean z = targetRect.width() >= ((RectF) obj3).width() && targetRect.height() >= ((RectF) obj3).height();
                boolean z2 = targetRect2.width() >= ((RectF) obj3).width() && targetRect2.height() >= ((RectF) obj3).height();
                if (z && z2) {
                    signum = (int) Math.signum((targetRect.width() * targetRect.height()) - (targetRect2.width() * targetRect2.height()));
                } else if (!z) {
                    if (z2) {
                        return 1;
                    }
                    signum = -((int) Math.signum(intersectionArea(targetRect, (RectF) obj3) - intersectionArea(targetRect2, (RectF) obj3)));
                } else {
                    return -1;
                }
                return signum;
            case 2:
                Float valueOf = Float.valueOf(((SimilarityScorer) this.secondary).score((ScoredItem) obj, (ScoredItem) this.primary));
                Float valueOf2 = Float.valueOf(((SimilarityScorer) this.secondary).score((ScoredItem) obj2, (ScoredItem) this.primary));
                // Comparing the second score to the first puts higher scores first.
                return valueOf2.compareTo(valueOf);
            default:
                ScriptValue scriptValue = (ScriptValue) obj;
                ScriptValue scriptValue2 = (ScriptValue) obj2;
                ScriptFunction scriptFunction = (ScriptFunction) this.primary;
                InputHolder inputHolder = (InputHolder) this.secondary;
                int i = 0;
                // Undefined values sort after all others.
                if (scriptValue instanceof UndefinedValue) {
                    if (!(scriptValue2 instanceof UndefinedValue)) {
                        return 1;
                    }
                } else {
                    if (scriptValue2 instanceof UndefinedValue) {
                        return -1;
                    }
                    // With no script function the string forms are compared; two undefined values
                    // compare equal because i stays 0.
                    if (scriptFunction == null) {
                        i = scriptValue.stringValue().compareTo(scriptValue2.stringValue());
                    } else {
                        // The function is called with inputHolder and both values, and its numeric
                        // result goes through ScriptNumbers.toInteger before the int cast.
                        i = (int) ScriptNumbers.toInteger(scriptFunction.call(inputHolder, Arrays.asList(scriptValue, scriptValue2)).numberValue());
                    }
                }
                return i;
        }
    }
}
