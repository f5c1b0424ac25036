/*
 * A contract for drawable items: an id, an active flag, a width and height, and a draw call onto a
 * Canvas.
 */
package app.core;

import android.graphics.Canvas;

public interface Renderable {
    long getId();
    boolean isActive();
    void draw(Canvas canvas);
    int getWidth();
    int getHeight();
}
