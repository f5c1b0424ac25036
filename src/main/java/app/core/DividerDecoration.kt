/*
 * Draws a Drawable divider between RecyclerView items, below each item for a vertical list and to
 * its right otherwise. getItemOffsets reserves the divider's intrinsic size after each child, and
 * onDraw paints the divider into that space, so both branch on the same orientation value.
 */
package app.core

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DividerDecoration(deco: Drawable, orientation: Int) : RecyclerView.ItemDecoration() {
    val mDivider : Drawable = deco
    val mOrientation : Int = orientation

    /**
     * Any orientation other than RecyclerView.VERTICAL is treated as horizontal, and the offset
     * goes only on the bottom or right edge.
     */
    override fun getItemOffsets(oe: Rect, v: View, p: RecyclerView, s: RecyclerView.State) {
        if (mOrientation == RecyclerView.VERTICAL) {
            oe.set(0, 0, 0, mDivider.intrinsicHeight)
        } else {
            oe.set(0, 0, mDivider.intrinsicWidth, 0)
        }
    }

    override fun onDraw(c: Canvas, p: RecyclerView, s: RecyclerView.State) {
        if (mOrientation == RecyclerView.VERTICAL) {
            drawVertical(c, p)
        } else {
            drawHorizontal(c, p)
        }
    }

    private fun drawVertical(c: Canvas, p: RecyclerView) {
        val left = p.paddingLeft
        val right = p.width - p.paddingRight
        val child = p.childCount
        // The loop stops before the last child, so no divider is drawn after the final visible
        // item; with zero or one child the range is empty.
        for (i in 0 until child - 1) {
            val vi = p.getChildAt(i)
            val par =  vi.getLayoutParams() as RecyclerView.LayoutParams
            // The divider starts below the child's bottom margin and spans the parent's width
            // inside its padding; a child bottom of 100 with margin 8 and a 2px drawable gives
            // bounds from 108 to 110.
            val aj = vi.bottom + par.bottomMargin
            val bottom = aj + mDivider.intrinsicHeight
            mDivider.setBounds(left, aj, right, bottom)
            mDivider.draw(c)
        }
    }

    private fun drawHorizontal(c: Canvas, p: RecyclerView) {
        val top = p.paddingTop
        val bottom = p.height - p.paddingBottom
        val child = p.childCount
        for (i in 0 until child - 1) {
            val vi = p.getChildAt(i)
            val par =  vi.getLayoutParams() as RecyclerView.LayoutParams
            val lef = vi.right + par.rightMargin
            val right = lef + mDivider.intrinsicWidth
            mDivider.setBounds(lef, top, right, bottom)
            mDivider.draw(c)
        }
    }

}
