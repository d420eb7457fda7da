/*
 * Maps plain objects to and from JSON by reflection over the instance fields of the class and each
 * superclass below Object. serialize reads every non-static field, serializes non-null values
 * through JsonWriter and collects them in a TreeMap keyed by field name, so keys come out sorted
 * and null fields are dropped. deserialize creates the target with its no-arg constructor and sets
 * each declared field whose name appears in the JSONObjectWrapper. Each of those values is
 * converted by JsonParser using the field's generic type. Reflection errors are rethrown
 * unchecked.
 */
package json.convert;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

import org.json.alipay.JSONObjectWrapper;

import sdk.common.text.StringDecoder;

public final class BeanConverter implements Deserializer, Serializer
{
    @Override
    public final Object serialize(Object obj)
    {
        try
        {
            // The subclass is visited before its superclasses. A superclass field with the same
            // name as a subclass field is therefore put later and replaces the earlier entry.
            Map<String, Object> map = new TreeMap<String, Object>();

            Class<?> clazz = obj.getClass();
            do
            {
                Field[] fields = clazz.getDeclaredFields();

                if (clazz.equals(Object.class)) break;

                //Iterate through declared fields
                if (fields != null && fields.length > 0)
                {

                    for (Field field : fields)
                    {
                    	Object value = null;
                        //search attribute
                        if (field != null && obj != null)
                        {
                            String name = field.getName();
                            // Static fields are skipped, and so is any field whose name equals the
                            // decoded string.
                            if (!StringDecoder.decode("").equals(name) && !Modifier.isStatic(field.getModifiers()))
                            {
                            	boolean isAccessible = field.isAccessible();
                            	// setAccessible(true) allows private and protected fields to be
                            	// read.
                            	field.setAccessible(true);
                                value = field.get(obj);
                                if (value != null)
                                {
                                    field.setAccessible(isAccessible);
                                    value = JsonWriter.serialize(value);
                                }
                            }
                        }

                        // Null values, static fields and skipped names leave value null, so they
                        // never reach the map or the JSON.
                        if (value == null) continue;
                        map.put(field.getName(), value);
                    }
                }
            } while ((clazz = clazz.getSuperclass()) != null); // Loops down to (but not including) Object.class

            return map;
        } catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    @Override
    public final Object deserialize(Object json, Type type)
    {
        if (!(json.getClass().equals(JSONObjectWrapper.class)))
            return null;

        JSONObjectWrapper jsonObject = (JSONObjectWrapper) json;
        Class<?> curr = (Class<?>) type;
        Object out;
        try
        {
            // Needs an accessible no-argument constructor; otherwise the reflective exception is
            // rethrown through sneakyThrow.
            out = curr.newInstance();

            do
            {
                Field[] fields = curr.getDeclaredFields();
                if (curr.equals(Object.class)) break;

                //Iterate through declared fields
                if (fields != null && fields.length > 0)
                {
                    for (Field field : fields)
                    {
                        String name = field.getName();
                        Type subType = field.getGenericType();

                        // Fields with no matching key keep whatever the constructor assigned.
                        if (jsonObject.has(name))
                        {
                            field.setAccessible(true);
                            field.set(out, JsonParser.deserialize(jsonObject.get(name), subType));
                        }
                    }
                }
            } while ((curr = curr.getSuperclass()) != null); // Loops down to (but not including) Object.class

            return out;
        } catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    @Override
    public final boolean supports(Class<?> type)
    {
        // Accepts every class, so it stays last in both registries as the fallback after the
        // specific converters have declined.
        return true;
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping. The cast to T is erased at
     * runtime, and the RuntimeException return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }

}
