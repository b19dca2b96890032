package com.quateno.hakuro.framework.utils.converter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the framework library's bean converter, on Jackson: a bean's non-null properties
 * as a map of property name to its text, converted to the given map type.
 */
public class BeanUtils {

    public static <T> T convert(Object source, Class<T> type) {
        Map<String, String> properties = new LinkedHashMap<>();
        JsonUtils.NON_NULL_MAPPER.valueToTree(source).fields().forEachRemaining(field ->
                properties.put(field.getKey(), field.getValue().isValueNode() ? field.getValue().asText() : field.getValue().toString()));
        return JsonUtils.NON_NULL_MAPPER.convertValue(properties, type);
    }
}
