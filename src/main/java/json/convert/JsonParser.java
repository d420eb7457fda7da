/*
 * Turns JSON text, or an already parsed JSON value, into a Java object of a requested Type. parse
 * wraps the text as a JSONArrayWrapper or JSONObjectWrapper according to its delimiters, or passes
 * it on unchanged. deserialize then offers the value to each registered Deserializer in order
 * until one returns non-null. Converters call deserialize again for nested items and fields.
 */
package json.convert;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.alipay.JSONArrayWrapper;
import org.json.alipay.JSONObjectWrapper;

import sdk.common.text.StringDecoder;
import json.type.TypeUtils;

public final class JsonParser
{
    /**
     * The first supporting deserializer with a non-null result wins. That is why SetDeserializer
     * precedes CollectionConverter, and BeanConverter, which supports everything, comes last.
     */
    public static List<Deserializer> deserializers = new ArrayList<Deserializer>();
    
    static
    {
        deserializers.add(new PassThroughConverter());
        deserializers.add(new EnumConverter());
        deserializers.add(new DateConverter());
        deserializers.add(new MapConverter());
        deserializers.add(new SetDeserializer());
        deserializers.add(new CollectionConverter());
        deserializers.add(new ArrayConverter());
        deserializers.add(new BeanConverter());
    }
    
    public static final Object parse(String str, Type type) {
        // Null or empty text yields null without consulting any deserializer.
        if (str == null || str.length() == 0) return null;

        str = str.trim();

        Object json;

        // The trimmed text is classified only by its leading and trailing markers; the wrapper
        // constructors parse the content between them.
        if (str.startsWith(StringDecoder.decode("")) &&
                str.endsWith(StringDecoder.decode("")))
        {
            json = new JSONArrayWrapper(str);
        } else if (str.startsWith(StringDecoder.decode("")) &&
                str.endsWith(StringDecoder.decode("")))
        {
            json = new JSONObjectWrapper(str);
        } else
        {
            // Text in neither form reaches the deserializers as a plain String.
            return deserialize(str, type);
        }
        return deserialize(json, type);
    }

    public static final <T> T deserialize(Object json, Type type)
    {
        for (Deserializer deserializer : deserializers)
        {
            if (deserializer.supports(TypeUtils.getRawClass(type)))
            {
                T out = (T) deserializer.deserialize(json, type);
                if (out != null)
                {
                    return out;
                }
            }
        }
        return null;
    }
}
