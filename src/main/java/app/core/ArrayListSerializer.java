/*
 * Adapts the list serializer base to java.util.ArrayList by supplying the hooks it needs to
 * create, size, grow, fill, iterate and finish a list. The ArrayList is its own builder, so
 * toBuilder copies an existing collection into a new list and toResult returns the builder
 * unchanged. Elements go through the primitive serializer passed to the superclass, and
 * getDescriptor returns an ElementSerializer that wraps the matching primitive element descriptor.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class ArrayListSerializer extends ListSerializerBase {
    public final ElementSerializer elementSerializer;

    public ArrayListSerializer() {
        super(PrimitiveSerializers.serializer);
        ElementDescriptor elementDescriptor = PrimitiveSerializers.elementDescriptor;
        // A null descriptor fails here with a NullPointerException, so no ElementSerializer is
        // ever built around null.
        Intrinsics.checkNotNullParameter(elementDescriptor, "elementDesc");
        this.elementSerializer = new ElementSerializer(elementDescriptor);
    }

    @Override
    public final Object createEmpty() {
        return new ArrayList();
    }

    @Override
    public final int sizeOf(Object obj) {
        ArrayList arrayList = (ArrayList) obj;
        Intrinsics.checkNotNullParameter(arrayList, "<this>");
        return arrayList.size();
    }

    @Override
    public final void ensureCapacity(int i, Object obj) {
        // This only presizes the backing array and leaves the size unchanged, so insertElement
        // still places elements by index.
        ArrayList arrayList = (ArrayList) obj;
        Intrinsics.checkNotNullParameter(arrayList, "<this>");
        arrayList.ensureCapacity(i);
    }

    @Override
    public final Iterator iteratorOf(Object obj) {
        Collection collection = (Collection) obj;
        Intrinsics.checkNotNullParameter(collection, "<this>");
        return collection.iterator();
    }

    @Override
    public final int collectionSize(Object obj) {
        Collection collection = (Collection) obj;
        Intrinsics.checkNotNullParameter(collection, "<this>");
        return collection.size();
    }

    @Override
    public final RequestInterceptor getDescriptor() {
        return this.elementSerializer;
    }

    /**
     * add(i, element) shifts later elements right, so i must lie between 0 and the current size or
     * ArrayList throws IndexOutOfBoundsException.
     */
    @Override
    public final void insertElement(Object obj, int i, Object element) {
        ArrayList arrayList = (ArrayList) obj;
        Intrinsics.checkNotNullParameter(arrayList, "<this>");
        arrayList.add(i, element);
    }

    /**
     * The copy means later inserts into the builder never change the collection that was passed
     * in.
     */
    @Override
    public final Object toBuilder(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "<this>");
        return new ArrayList((Collection) obj);
    }

    @Override
    public final Object toResult(Object obj) {
        ArrayList arrayList = (ArrayList) obj;
        Intrinsics.checkNotNullParameter(arrayList, "<this>");
        return arrayList;
    }
}
