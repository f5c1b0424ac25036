/*
 * Predicate over billing product detail parameters, with a mode chosen at construction. In both
 * modes test() casts its argument and reads BillingHelper.state, then returns false, so every
 * element is rejected. The and, or and negate methods build combined predicates through the
 * desugared default helpers.
 */
package app.core;

import com.android.billingclient.api.BillingFlowParams;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class ProductDetailsFilter implements Predicate
{
    public final int mode;
    
    public ProductDetailsFilter(final int mode) {
        this.mode = mode;
    }
    
    public Predicate and(final Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }
    
    public Predicate negate() {
        switch (this.mode) {
            default: {
                return Predicate$_CC.$default$negate(this);
            }
            case 0: {
                return Predicate$_CC.$default$negate(this);
            }
        }
    }
    
    public Predicate or(final Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }
    
    @Override
    public final boolean test(final Object o) {
        switch (this.mode) {
            default: {
                // A non-null argument of any other type fails this cast with ClassCastException
                // before false is returned.
                final BillingFlowParams.ProductDetailsParams params = (BillingFlowParams.ProductDetailsParams)o;
                final int state = BillingHelper.state;
                return false;
            }
            case 0: {
                final BillingFlowParams.ProductDetailsParams params = (BillingFlowParams.ProductDetailsParams)o;
                final int state = BillingHelper.state;
                return false;
            }
        }
    }
}
