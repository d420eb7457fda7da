/*
 * Converts String-keyed maps to and from JSON objects. serialize copies each entry into a TreeMap
 * with its value passed through JsonWriter, so keys come out sorted. deserialize builds the
 * requested kind of map with createMap and requires a parameterized type whose key argument is
 * String. It then fills the map from the JSONObjectWrapper, converting values through JsonParser
 * unless the value type is simple.
 */
package json.convert;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.alipay.JSONObjectWrapper;

import sdk.common.text.StringDecoder;
import json.type.TypeUtils;

public final class MapConverter implements Deserializer, Serializer {

    /**
     * Exact class matches choose an implementation for common map types: Map or HashMap gives
     * HashMap, and SortedMap or TreeMap gives TreeMap. A ParameterizedType such as Map<String,
     * Integer> matches none of them and recurses on its raw type. Any other class is created
     * through its no-arg constructor, and an unmapped interface is rejected.
     */
    private static Map<Object, Object> createMap(Type type)
    {
        if (type == Properties.class) {
            return new Properties();
        } else if (type == Hashtable.class) {
            return new Hashtable<Object, Object>();
        } else if (type == IdentityHashMap.class) {
            return new IdentityHashMap<Object, Object>();
        } else if (type == SortedMap.class || type == TreeMap.class) {
            return new TreeMap<Object, Object>();
        } else if (type == ConcurrentMap.class || type == ConcurrentHashMap.class) {
            return new ConcurrentHashMap<Object, Object>();
        } else if (type == Map.class || type == HashMap.class) {
            return new HashMap<Object, Object>();
        } else if (type == LinkedHashMap.class) {
            return new LinkedHashMap<Object, Object>();
        } else {
            if(type instanceof ParameterizedType) {
                return createMap(((ParameterizedType) type).getRawType());
            } else {
                Class<?> mapType = (Class<?>)type;
                if (mapType.isInterface())
                {
                    throw new IllegalArgumentException(
                            StringDecoder.decode("") + type);
                } else {
                    try
                    {
                        Map<Object, Object> map = (Map<Object, Object>) mapType.newInstance();
                        return map;
                    } catch (Exception e)
                    {
                        // The reflective failure is kept as the cause.
                        throw new IllegalArgumentException(StringDecoder.decode("") + type, e);
                    }
                }
            }
        }
    }

    @Override
    public final Object serialize(Object obj)
    {
        Map<String, Object> map = new TreeMap<String, Object>();
        Map<Object, Object> value = (Map<Object, Object>) obj;
        for (Map.Entry<Object, Object> entry : value.entrySet())
        {
            // A single non-String key aborts the whole conversion, because the output uses field
            // names as string keys.
            if (!(entry.getKey() instanceof String)) {
                throw new IllegalArgumentException(StringDecoder.decode(""));
            }
            map.put((String) entry.getKey(), JsonWriter.serialize(entry.getValue()));
        }
        return map;
    }

    @Override
    public final Object deserialize(Object json, Type type)
    {
        if (!(json.getClass().equals(JSONObjectWrapper.class)))
            return null;

        JSONObjectWrapper jsonObject = (JSONObjectWrapper) json;

        Map<Object, Object> map = createMap(type);

        Type itemType,
                keyType;

        if (type instanceof ParameterizedType)
        {
            ParameterizedType pt = (ParameterizedType) type;
            keyType = pt.getActualTypeArguments()[0];
            itemType = pt.getActualTypeArguments()[1];
        } else
        {
            // A raw Map type gives no key or value type, so it is rejected, and the map created
            // above is discarded.
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }

        if (String.class != keyType) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }

        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
            String k = iter.next();

            // Values of a simple type, as in Map<String, Integer>, are stored exactly as the
            // wrapper returns them. Other value types go through JsonParser, so for Map<String,
            // Date> each number becomes a Date.
            Object v = TypeUtils.isSimpleType(TypeUtils.getRawClass(itemType))
                    ? jsonObject.get(k)
                    : JsonParser.deserialize(jsonObject.get(k),itemType);
            map.put(k, v);
        }
        return map;
    }

    @Override
    public final boolean supports(Class<?> type)
    {
        // Claims every Map class; deserialize still returns null for input that is not a
        // JSONObjectWrapper, so later deserializers get a chance.
        return Map.class.isAssignableFrom(type);
    }
}
