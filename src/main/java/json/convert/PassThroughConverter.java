/*
 * Returns primitives, their wrappers, String and Void unchanged in both directions, as
 * TypeUtils.isSimpleType decides. It is registered first in JsonParser and in JsonWriter.
 */
package json.convert;

import java.lang.reflect.Type;

import json.type.TypeUtils;

public final class PassThroughConverter implements Deserializer, Serializer {

	@Override
	public final Object serialize(Object obj) {
		return obj;
	}

	@Override
	public final Object deserialize(Object json, Type type) {
		return json;
	}

	@Override
	public final boolean supports(Class<?> type) {
		return TypeUtils.isSimpleType(type);
	}
}
