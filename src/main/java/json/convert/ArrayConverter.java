/*
 * Converts Java arrays to and from JSON. serialize walks the array reflectively and hands each
 * element to JsonWriter, producing a List. deserialize builds a typed array from a
 * JSONArrayWrapper and converts each item through JsonParser using the array's component type.
 */
package json.convert;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.alipay.JSONArrayWrapper;

import sdk.common.text.StringDecoder;

public final class ArrayConverter implements Deserializer, Serializer {
    @Override
    public Object serialize(Object obj)
    {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < Array.getLength(obj); i++)
        {
            list.add(JsonWriter.serialize(Array.get(obj, i)));
        }
        return list;
    }

    @Override
    public Object deserialize(Object json, Type type)
    {
        // Returning null for anything other than a JSONArrayWrapper lets JsonParser.deserialize
        // move on to the next registered deserializer.
        if (!(json.getClass().equals(JSONArrayWrapper.class)))
            return null;

        JSONArrayWrapper jsonArray = (JSONArrayWrapper) json;

        if (type instanceof GenericArrayType)
            throw new IllegalArgumentException(StringDecoder.decode(""));

        // The cast to Class holds once generic array types are rejected. For example, with
        // String[] the component type is String, so every item is parsed as a String and stored at
        // the same index.
        Class<?> componentType = ((Class<?>) type).getComponentType();
        Object array = Array.newInstance(componentType, jsonArray.length());

        for (int i = 0; i < jsonArray.length(); i++)
        {
            Array.set(array, i, JsonParser.deserialize(jsonArray.get(i), componentType));
        }

        return array;
    }

    @Override
    public boolean supports(Class<?> type) {
        return type.isArray();
    }
}
