/*
 * Margin layout params for a coordinator layout child, carrying gravity, anchor, keyline,
 * inset-edge settings, touch-blocking flags and an optional behavior object. The XML constructor
 * reads these from styled attributes and builds the behavior by reflection. It caches each
 * resolved constructor per thread by class name, then hands the finished params to the behavior.
 * The other constructors take only the base size and margin data from their source and reset every
 * extra field to its default.
 */
package app.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public final class BehaviorLayoutParams extends ViewGroup.MarginLayoutParams {

   public int gravity;
   public int insetEdge;
   public boolean blocksTouchAbove;
   public int insetTop;
   public int insetLeft;
   public int keyline;
   public int anchorGravity;
   public boolean blocksTouchBelow;
   public int dodgeInsetEdges;
   public View keylineView;
   public View anchorView;
   public CoordinatorBehavior behavior;
   /**
    * True whenever the behavior attribute was present, even if its value was empty and behavior
    * stayed null.
    */
   public boolean hasBehavior;
   public int anchorId;
   /**
    * Final and allocated in every constructor, so it is never null; copies get a fresh empty rect
    * rather than the source's.
    */
   public final Rect insetsRect;

   public BehaviorLayoutParams() {
      // -2 is WRAP_CONTENT for both width and height. anchorId and anchorGravity start at -1, the
      // same value the XML path keeps when those attributes are absent.
      super(-2, -2);
      this.hasBehavior = false;
      this.gravity = 0;
      this.keyline = 0;
      this.anchorGravity = -1;
      this.anchorId = -1;
      this.insetEdge = 0;
      this.dodgeInsetEdges = 0;
      this.insetsRect = new Rect();
   }

   public BehaviorLayoutParams(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.hasBehavior = false;
      this.gravity = 0;
      this.keyline = 0;
      this.anchorGravity = -1;
      this.anchorId = -1;
      this.insetEdge = 0;
      this.dodgeInsetEdges = 0;
      this.insetsRect = new Rect();
      TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.coordinatorLayoutLayout);
      // Attribute indices used here are 0 gravity, 1 anchor id, 2 keyline, 3 behavior class name,
      // 4 dodge edges, 5 inset edge and 6 anchor gravity.
      this.gravity = typedArray.getInteger(0, 0);
      this.anchorId = typedArray.getResourceId(1, -1);
      this.keyline = typedArray.getInteger(2, 0);
      this.anchorGravity = typedArray.getInteger(6, -1);
      this.insetEdge = typedArray.getInt(5, 0);
      this.dodgeInsetEdges = typedArray.getInt(4, 0);
      boolean hasValue = typedArray.hasValue(3);
      this.hasBehavior = hasValue;
      if(hasValue) {
         String name = typedArray.getString(3);
         CoordinatorBehavior parsedBehavior;
         // An empty class name gives no behavior and no error.
         if(TextUtils.isEmpty(name)) {
            parsedBehavior = null;
         }
         else {
            // a leading dot or a bare class name is resolved against a package
            if(name.startsWith(".")) {
               // For example ".Drag" in package a.b becomes "a.b.Drag".
               name = context.getPackageName() + name;
            }
            else if(name.indexOf(46) < 0) {
               // A name with no dot gets the stored prefix plus a dot. If that prefix is empty,
               // the bare name is loaded as it is.
               String widgetPackage = CoordinatorLayout.q0;
               if(!TextUtils.isEmpty(widgetPackage)) {
                  name = widgetPackage + '.' + name;
               }
            }
            try {
               ThreadLocal constructors = CoordinatorLayout.s0;
               // The map is kept per thread, so lookups need no locking; each thread creates its
               // own on first use.
               Map map = (Map)constructors.get();
               if(map == null) {
                  map = new HashMap();
                  constructors.set(map);
               }
               Constructor constructor = (Constructor)map.get(name);
               if(constructor == null) {
                  // The class is loaded without being initialized, through the context's class
                  // loader. The constructor is made accessible so non-public ones still work, then
                  // cached so later inflations of the same name skip the lookup.
                  constructor = Class.forName(name, false, context.getClassLoader()).getConstructor(CoordinatorLayout.r0);
                  constructor.setAccessible(true);
                  map.put(name, constructor);
               }
               // A new behavior instance is created for every params object, even when the
               // constructor came from the cache.
               parsedBehavior = (CoordinatorBehavior)constructor.newInstance(context, attrs);
            }
            catch(Exception exception) {
               // Any failure, from a missing class to a throwing constructor or a bad cast,
               // becomes an unchecked exception naming the class.
               throw new RuntimeException("Could not inflate Behavior subclass " + name, exception);
            }
         }
         this.behavior = parsedBehavior;
      }
      // Recycled only after all reads are done; the behavior was built from attrs, not from this
      // array.
      typedArray.recycle();
      CoordinatorBehavior currentBehavior = this.behavior;
      if(currentBehavior != null) {
         // Runs after every field above is filled, so the behavior receives the parsed gravity,
         // anchor and inset values.
         currentBehavior.onWindowInsetsChanged(this);
      }
   }

   public BehaviorLayoutParams(BehaviorLayoutParams source) {
      // Only the base size and margin values come from source; its gravity, anchor, behavior and
      // other extra fields are not copied.
      super(source);
      this.hasBehavior = false;
      this.gravity = 0;
      this.keyline = 0;
      this.anchorGravity = -1;
      this.anchorId = -1;
      this.insetEdge = 0;
      this.dodgeInsetEdges = 0;
      this.insetsRect = new Rect();
   }

   public BehaviorLayoutParams(ViewGroup.MarginLayoutParams source) {
      super(source);
      this.hasBehavior = false;
      this.gravity = 0;
      this.keyline = 0;
      this.anchorGravity = -1;
      this.anchorId = -1;
      this.insetEdge = 0;
      this.dodgeInsetEdges = 0;
      this.insetsRect = new Rect();
   }

   public BehaviorLayoutParams(ViewGroup.LayoutParams source) {
      super(source);
      this.hasBehavior = false;
      this.gravity = 0;
      this.keyline = 0;
      this.anchorGravity = -1;
      this.anchorId = -1;
      this.insetEdge = 0;
      this.dodgeInsetEdges = 0;
      this.insetsRect = new Rect();
   }

   /**
    * Type 0 answers from blocksTouchBelow and type 1 from blocksTouchAbove; any other type returns
    * false.
    */
   public final boolean isBlockingTouch(int type) {
      if(type != 0) {
         return type != 1 ? false : this.blocksTouchAbove;
      }
      return this.blocksTouchBelow;
   }
}
