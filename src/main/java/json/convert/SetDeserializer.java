/*
 * Rebuilds a set from a JSONArrayWrapper as a HashSet. Each item is converted through JsonParser
 * using the first type argument, or Object when the type is raw. Duplicate items after conversion
 * collapse into one entry.
 */
package json.convert;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

import org.json.alipay.JSONArrayWrapper;

public final class SetDeserializer implements Deserializer {
	@Override
	public final Object deserialize(Object json, Type type)
    {
        if (!(json.getClass().equals(JSONArrayWrapper.class)))
            return null;

        JSONArrayWrapper jsonArray = (JSONArrayWrapper) json;

        Set<Object> out = new HashSet<Object>();
        Type itemType = (type instanceof ParameterizedType)?
            ((ParameterizedType) type).getActualTypeArguments()[0]:
            Object.class;
        for (int i = 0; i < jsonArray.length(); i++)
        {
            out.add(JsonParser.deserialize(jsonArray.get(i), itemType));
        }
        return out;
    }

    @Override
    public final boolean supports(Class<?> type) {
        // Accepts only set types that a HashSet can stand in for, such as Set or HashSet itself.
        // TreeSet and EnumSet fail this test and fall through to CollectionConverter.
        return Set.class.isAssignableFrom(type) && type.isAssignableFrom(HashSet.class);
    }
}
