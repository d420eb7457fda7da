/*
 * Turns Java objects into JSON in two stages. serialize reduces an object to simple values, Lists
 * and String-keyed Maps by asking each registered Serializer in order. toJson then renders that
 * reduced form as text through the JSON wrappers. Converters call serialize again for elements and
 * fields, so the reduction is recursive.
 */
package json.convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.alipay.JSONArrayWrapper;
import org.json.alipay.JSONObjectWrapper;

import sdk.common.text.StringDecoder;
import json.type.TypeUtils;

public final class JsonWriter {

    /**
     * Same order as JsonParser's list, minus SetDeserializer; BeanConverter last claims every
     * class not handled earlier.
     */
    private static List<Serializer> serializers = new ArrayList<Serializer>();

    static {
        serializers.add(new PassThroughConverter());
        serializers.add(new EnumConverter());
        serializers.add(new DateConverter());
        serializers.add(new MapConverter());
        serializers.add(new CollectionConverter());
        serializers.add(new ArrayConverter());
        serializers.add(new BeanConverter());
    }

    public static Object serialize(Object obj) {
        if (obj == null)
            return null;

        for (Serializer serializer : serializers) {
            if (serializer.supports(obj.getClass())) {
                Object out = serializer.serialize(obj);
                if (out != null) {
                    return out;
                }
            }
        }

        // Reached only when every supporting serializer returned null.
        throw new IllegalArgumentException(
                StringDecoder
                        .decode("")
                        + obj.getClass());
    }

    public static String toJson(Object obj) {
        if (obj == null) {
            return null;
        }
        else
        {
            String s;
            Object o = serialize(obj);
            // A simple top-level value is quoted as a JSON string from its toString, so the
            // Integer 42 becomes the string "42" with quotes.
            if (TypeUtils.isSimpleType(o.getClass())) {
                s = JSONObjectWrapper.quote(o.toString());
            } else if (Collection.class.isAssignableFrom(o.getClass())) {
                // Each converter here that produces a collection builds an ArrayList, so the List
                // cast holds.
                List<?> col = (List<?>)o;
                s = new JSONArrayWrapper(col).toString();
            } else if (Map.class.isAssignableFrom(o.getClass())) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>)o;
                s = new JSONObjectWrapper(map).toString();
            } else {
                throw new IllegalArgumentException(
                        StringDecoder.decode("") +
                        o.getClass());
            }
            return s;
        }
    }
}
