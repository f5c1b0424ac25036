/*
 * Creates a typeface from one font family by calling a static Typeface factory that is looked up
 * by reflection.
 */
package app.core;

import android.graphics.Typeface;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class TypefaceCompatApi28 extends TypefaceCompatBase {
    @Override
    public final Method obtainCreateFromFamiliesMethod(Class clazz) throws NoSuchMethodException {
        // The class of a one-element array gives the array type of clazz, which is the first
        // parameter type of the looked-up method.
        Class create = Array.newInstance(clazz, 1).getClass();
        Method method = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", create, String.class, Integer.TYPE, Integer.TYPE);
        method.setAccessible(true);
        return method;
    }

    @Override
    public final Typeface createFromFamilies(Object obj) {
        try {
            Object newInstance = Array.newInstance(fontFamilyClass, 1);
            Array.set(newInstance, 0, obj);
            // The family is wrapped in a one-element array and passed with a sans-serif default,
            // and the null receiver suits a static method.
            return (Typeface) createFromFamiliesMethod.invoke(null, newInstance, "sans-serif", -1, -1);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures surface unchecked as a RuntimeException that wraps the original.
            throw new RuntimeException(e);
        }
    }
}
