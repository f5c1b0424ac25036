/*
 * Wraps a Java Class as a KClassProvider, taking equality and hashing wholly from the wrapped
 * class.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class ClassReference implements KClassProvider {
    public final Class jClass;

    public ClassReference(Class jClass) {
        Intrinsics.checkNotNullParameter(jClass, "jClass");
        this.jClass = jClass;
    }

    @Override
    public Class getJClass() {
        return this.jClass;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof ClassReference) && Intrinsics.areEqual(this.jClass, ((ClassReference) other).jClass);
    }

    @Override
    public int hashCode() {
        return this.jClass.hashCode();
    }

    @Override
    public String toString() {
        // Appends a note that Kotlin reflection is unavailable, for example "class
        // java.lang.String (Kotlin reflection is not available)".
        return this.jClass.toString() + " (Kotlin reflection is not available)";
    }
}
