/*
 * Serializes any Collection into a List of serialized elements and rebuilds collections from a
 * JSONArrayWrapper. deserialize first gets a concrete instance for the requested raw type from
 * createCollection. It then takes the element type from the first type argument and converts each
 * array item through JsonParser.
 */
package json.convert;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

import org.json.alipay.JSONArrayWrapper;

import sdk.common.text.StringDecoder;
import json.type.TypeUtils;

public final class CollectionConverter implements Deserializer, Serializer {

    /**
     * Tests in order which concrete class the requested type can hold. Collection or Set yields
     * HashSet, SortedSet yields TreeSet, List yields ArrayList and LinkedHashSet yields
     * LinkedHashSet. Any other type is instantiated through its no-arg constructor.
     */
    private static Collection<Object> createCollection(Class<?> raw, Type type)
    {
        Collection<Object> values = null;
        // This check comes before the assignability tests, which would otherwise hand
        // AbstractCollection a HashSet.
        if (raw == AbstractCollection.class)
        {
            values = new ArrayList<Object>();
        } else if (raw.isAssignableFrom(HashSet.class))
        {
            values = new HashSet<Object>();
        } else if (raw.isAssignableFrom(LinkedHashSet.class))
        {
            values = new LinkedHashSet<Object>();
        } else if (raw.isAssignableFrom(TreeSet.class))
        {
            values = new TreeSet<Object>();
        } else if (raw.isAssignableFrom(ArrayList.class))
        {
            values = new ArrayList<Object>();
        } else if (raw.isAssignableFrom(EnumSet.class))
        {
            Type itemType;
            if (type instanceof ParameterizedType)
            {
                itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
            } else
            {
                itemType = Object.class;
            }
            // EnumSet.noneOf needs the enum class from the type argument; a raw EnumSet falls back
            // to Object.class.
            values = EnumSet.noneOf((Class) itemType);
        } else
        {
            try
            {
                // Types not matched above, including user collection classes, need a no-arg
                // constructor; a failure becomes an IllegalArgumentException that names the class.
                values = (Collection<Object>) raw.newInstance();
            } catch (Exception e)
            {
                throw new IllegalArgumentException(StringDecoder.decode("")+ raw.getName());
            }
        }
        return values;
    }

    @Override
    public final Object serialize(Object obj)
    {
        // Elements are serialized in iteration order into an ArrayList, so sets also become JSON
        // arrays.
        List<Object> list = new ArrayList<Object>();
        Collection<Object> collection = (Collection<Object>) obj;
        for (Object value : collection)
        {
            list.add(JsonWriter.serialize(value));
        }
        return list;
    }

    @Override
    public final Object deserialize(Object json, Type type)
    {
        if (!(json.getClass().equals(JSONArrayWrapper.class)))
            return null;

        Class<?> raw = TypeUtils.getRawClass(type);
        JSONArrayWrapper jsonArray = (JSONArrayWrapper) json;
        Collection<Object> values = createCollection(raw, type);

        Type itemType;

        // The element type must come from a type argument, as in List<Integer>. A raw type is
        // rejected only after the collection has been created.
        if (type instanceof ParameterizedType)
        {
            itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
        } else
        {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }

        for (int i = 0; i < jsonArray.length(); i++)
        {
            values.add(JsonParser.deserialize(jsonArray.get(i), itemType));
        }
        return values;
    }

    @Override
    public final boolean supports(Class<?> type)
    {
        return Collection.class.isAssignableFrom(type);
    }

}
