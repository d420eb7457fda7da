/*
 * Serializes a Date as its epoch milliseconds from getTime and rebuilds a Date from that number.
 * deserialize casts the JSON value straight to Long.
 */
package json.convert;

import java.lang.reflect.Type;
import java.util.Date;

public final class DateConverter implements Deserializer, Serializer {

    @Override
    public final Object serialize(Object obj)
    {
        Date date = (Date) obj;
        return date.getTime();
    }

    @Override
    public final Object deserialize(Object json, Type type)
    {
        Object out = new Date((Long)json);
        return out;
    }

    @Override
    public final boolean supports(Class<?> type)
    {
        return Date.class.isAssignableFrom(type);
    }
}
