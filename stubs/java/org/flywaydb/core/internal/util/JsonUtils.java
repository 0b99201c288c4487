/* Stand-in for the host program's API: JSON helpers. */
package org.flywaydb.core.internal.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.flywaydb.core.api.FlywayException;

public final class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    public static ObjectMapper getJsonMapper() {
        return MAPPER;
    }

    /** A top-level field of a JSON object as text, or null when absent; throws on malformed JSON. */
    public static String getFromJson(String json, String key) {
        try {
            JsonNode node = MAPPER.readTree(json).get(key);
            return node == null || node.isNull() ? null : node.asText();
        } catch (JsonProcessingException e) {
            throw new FlywayException("Unable to parse JSON: " + e.getOriginalMessage(), e);
        }
    }
}
