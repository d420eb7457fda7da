/*
 * JsonWriter calls supports with the object's runtime class; a null serialize result passes the
 * object to the next serializer.
 */
package json.convert;

public interface Serializer {

	boolean supports(Class<?> objectClass);

	Object serialize(Object object);

}
