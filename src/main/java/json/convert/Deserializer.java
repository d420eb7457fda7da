/*
 * JsonParser calls supports with the raw class and treats a null deserialize result as a decline.
 */
package json.convert;

import java.lang.reflect.Type;

public interface Deserializer {

	boolean supports(Class<?> type);

	Object deserialize(Object json, Type type);

}
