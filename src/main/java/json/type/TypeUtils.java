/*
 * Static helpers the converters use to classify types and to reduce a generic Type to its Class.
 */
package json.type;

import sdk.common.text.StringDecoder;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class TypeUtils {
    /**
     * True for primitives and for exactly String, the eight boxed wrappers and Void. Subclasses
     * and other Number types, such as BigDecimal, give false.
     */
    public static boolean isSimpleType(Class<?> type)
    {
        if (type.isPrimitive()) return true;
        if (type.equals(String.class)) return true;
        if (type.equals(Integer.class)) return true;
        if (type.equals(Long.class)) return true;
        if (type.equals(Double.class)) return true;
        if (type.equals(Float.class)) return true;
        if (type.equals(Boolean.class)) return true;
        if (type.equals(Short.class)) return true;
        if (type.equals(Character.class)) return true;
        if (type.equals(Byte.class)) return true;
        if (type.equals(Void.class)) return true;
        return false;
    }

    public static Class<?> getRawClass(Type type)
    {
        // Loops on getRawType until a Class is reached, so Map<String, Integer> yields Map.class.
        // Wildcards, type variables and generic array types throw IllegalArgumentException.
        while (!(type instanceof Class)) {
            if (!(type instanceof ParameterizedType))
                throw new IllegalArgumentException(
                        StringDecoder.decode("MyowLA=="));

            type = ((ParameterizedType) type).getRawType();
        }

        return (Class<?>) type;
    }

}
