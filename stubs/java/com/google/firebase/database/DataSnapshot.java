/*
 * Holds one JSON node; getValue fills only public non-static fields, unlike Firebase, which also
 * uses setters.
 */
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Part of the database stand-in (see FirebaseDatabase): one node read from the JSON file, with
 * its children in the query's order. getValue maps an object node onto a class's public fields.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;
    private final List<DataSnapshot> children;

    DataSnapshot(String key, Object value, List<DataSnapshot> children) {
        this.key = key;
        this.value = value == JSONObject.NULL ? null : value;
        this.children = children;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * Child snapshots built by Query carry null here, unlike Firebase, which gives an empty
     * iterable.
     */
    public Iterable<DataSnapshot> getChildren() {
        return children;
    }

    Object child(String name) {
        return value instanceof JSONObject ? ((JSONObject) value).opt(name) : null;
    }

    public <T> T getValue(Class<T> valueType) {
        if (!(value instanceof JSONObject)) {
            return valueType.cast(value);
        }
        try {
            T result = valueType.getDeclaredConstructor().newInstance();
            for (Field field : valueType.getFields()) {
                Object fieldValue = child(field.getName());
                if (Modifier.isStatic(field.getModifiers()) || fieldValue == null || fieldValue == JSONObject.NULL) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == int.class || type == Integer.class) {
                    field.set(result, ((Number) fieldValue).intValue());
                } else if (type == long.class || type == Long.class) {
                    field.set(result, ((Number) fieldValue).longValue());
                } else if (type == double.class || type == Double.class) {
                    field.set(result, ((Number) fieldValue).doubleValue());
                } else if (type == String.class) {
                    field.set(result, fieldValue.toString());
                } else {
                    field.set(result, fieldValue);
                }
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot map " + key + " onto " + valueType.getName(), e);
        }
    }
}
