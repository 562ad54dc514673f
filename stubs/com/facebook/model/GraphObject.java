/*
 * Stand-in for the Facebook SDK 3 model.GraphObject: named properties.
 */
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A class over a HashMap; in the SDK, GraphObject is an interface made through
 * GraphObject.Factory.
 */
public class GraphObject {

    private final Map<String, Object> properties = new HashMap<String, Object>();

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
