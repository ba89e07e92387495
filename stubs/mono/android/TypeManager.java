/*
 * Stand-in for the .NET Android runtime's TypeManager (not the runtime itself): Activate records
 * each wrapper instance with its managed type and constructor arguments; no managed peer is made.
 */
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TypeManager {

    /** One activation. */
    public static final class Activation {
        public final String managedType;
        public final String constructorSignature;
        public final Object instance;
        public final Object[] arguments;

        Activation(String managedType, String constructorSignature, Object instance, Object[] arguments) {
            this.managedType = managedType;
            this.constructorSignature = constructorSignature;
            this.instance = instance;
            this.arguments = arguments;
        }
    }

    public static final List<Activation> activations = Collections.synchronizedList(new ArrayList<>());

    private TypeManager() {
    }

    public static void Activate(String managedType, String constructorSignature, Object instance, Object[] arguments) {
        activations.add(new Activation(managedType, constructorSignature, instance, arguments));
    }
}
