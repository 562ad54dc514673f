package com.ixvorix.pacer.networking;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Parses a response text into a map; map stays null when the text is not a JSON object.
 */
public class JsonResponseFactory {
    public Map<String, Object> map;
    public String response;

    public JsonResponseFactory(String response) {
        this.response = response;
        try {
            map = new ObjectMapper().readValue(response, new TypeReference<Map<String, Object>>() {
            });
        } catch (IOException e) {
            map = null;
        }
    }
}
