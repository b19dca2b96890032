package com.quateno.hakuro.framework.utils.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the framework library's JSON helper, on Jackson.
 */
public class JsonUtils {

    static final ObjectMapper NON_NULL_MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * JSON of the object, leaving out null fields.
     */
    public static String toNonNullJsonString(Object object) {
        try {
            return NON_NULL_MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
