/*
 * Gson object constructor that passes a stored InstanceCreator and target type to a static
 * ConstructorConstructor helper each time construct is called.
 */
package app.core;

import com.google.gson.InstanceCreator;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.lang.reflect.Type;

/**
 * Constructor that invokes a registered InstanceCreator.
 */
public final class InstanceCreatorConstructor implements ObjectConstructor {
    public final int kind;
    public final InstanceCreator creator;
    public final Type instanceType;

    public InstanceCreatorConstructor(InstanceCreator creator, Type type, int kind) {
        this.kind = kind;
        this.creator = creator;
        this.instanceType = type;
    }

    @Override
    public final Object construct() {
        // kind 0 calls e and any other value calls g; both receive the same creator and type.
        switch (this.kind) {
            case 0:
                return ConstructorConstructor.e(this.creator, this.instanceType);
            default:
                return ConstructorConstructor.g(this.creator, this.instanceType);
        }
    }
}
