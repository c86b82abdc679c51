// Stand-in for the maker's base library, which can't be had here.
package com.branovik.base.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    public static String toJson(Object object) throws Exception {
        return MAPPER.writeValueAsString(object);
    }

    public static <T> T toBean(String json, Class<T> clazz) throws Exception {
        return MAPPER.readValue(json, clazz);
    }
}
