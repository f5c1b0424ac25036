/*
 * Mutable record of a flex layout pass, holding space left, current position and offsets, scroll
 * amounts and direction; its toString prints most fields for debugging.
 */
package app.core;

public final class LayoutState
{
    public int available;
    public int flexLinePosition;
    public boolean infinite;
    public int lastScrollDelta;
    public int layoutDirection;
    public int offset;
    public int position;
    public int scrollingOffset;
    public boolean stackFromEnd;
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LayoutState{mAvailable=");
        sb.append(this.available);
        sb.append(", mFlexLinePosition=");
        sb.append(this.flexLinePosition);
        sb.append(", mPosition=");
        sb.append(this.position);
        sb.append(", mOffset=");
        sb.append(this.offset);
        sb.append(", mScrollingOffset=");
        sb.append(this.scrollingOffset);
        sb.append(", mLastScrollDelta=");
        sb.append(this.lastScrollDelta);
        sb.append(", mItemDirection=");
        // Item direction is not a field here, so the constant 1 is printed; infinite and
        // stackFromEnd are left out of the output.
        sb.append(1);
        sb.append(", mLayoutDirection=");
        sb.append(this.layoutDirection);
        sb.append('}');
        return sb.toString();
    }
}
