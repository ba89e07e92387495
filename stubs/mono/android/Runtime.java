/*
 * Stand-in for the .NET Android runtime's registration (not the runtime itself). register checks
 * each entry of a wrapper's __md_methods against a method the wrapper declares, by name and JNI
 * signature, and records the managed type of the wrapper. No managed code exists here, so the
 * wrappers' native callbacks reach nothing.
 */
package mono.android;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Runtime {
    /** The managed type registered for each wrapper class. */
    public static final Map<Class<?>, String> registrations = Collections.synchronizedMap(new LinkedHashMap<>());

    private Runtime() {
    }

    /**
     * @param managedType "Namespace.Type, Assembly"
     * @param methods one entry a line: "n_name:(JNI signature)return:handler[:invoker, assembly]"
     */
    public static void register(String managedType, Class<?> javaClass, String methods) {
        for (String entry : methods.split("\n")) {
            if (entry.isEmpty()) {
                continue;
            }
            final String[] parts = entry.split(":");
            if (parts.length < 3 || findMethod(javaClass, parts[0], parts[1]) == null) {
                throw new IllegalArgumentException(javaClass.getName() + " declares no method for \"" + entry + "\"");
            }
        }
        registrations.put(javaClass, managedType);
    }

    private static Method findMethod(Class<?> javaClass, String name, String signature) {
        for (Method method : javaClass.getDeclaredMethods()) {
            if (method.getName().equals(name) && signature.equals(signature(method))) {
                return method;
            }
        }
        return null;
    }

    static String signature(Method method) {
        final StringBuilder signature = new StringBuilder("(");
        for (Class<?> parameter : method.getParameterTypes()) {
            signature.append(descriptor(parameter));
        }
        return signature.append(')').append(descriptor(method.getReturnType())).toString();
    }

    private static String descriptor(Class<?> type) {
        if (type.isArray()) {
            return type.getName().replace('.', '/');
        }
        if (type.isPrimitive()) {
            switch (type.getName()) {
                case "boolean": return "Z";
                case "byte": return "B";
                case "char": return "C";
                case "short": return "S";
                case "int": return "I";
                case "long": return "J";
                case "float": return "F";
                case "double": return "D";
                default: return "V";
            }
        }
        return "L" + type.getName().replace('.', '/') + ";";
    }
}
