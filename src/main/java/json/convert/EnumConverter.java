/*
 * Writes an enum as its constant name and reads it back with Enum.valueOf. For example, JSON "RED"
 * becomes the RED constant of the requested enum class.
 */
package json.convert;

import java.lang.reflect.Type;

public final class EnumConverter implements Deserializer, Serializer {

    @Override
    public final Object serialize(Object obj)
    {
        Enum<?> e = (Enum<?> ) obj;
        return e.name();
    }

    @Override
    public final Object deserialize(Object json, Type type)
    {
        return Enum.valueOf((Class)type, json.toString());
    }

    @Override
    public final boolean supports(Class<?> type)
    {
        return Enum.class.isAssignableFrom(type);
    }
}
