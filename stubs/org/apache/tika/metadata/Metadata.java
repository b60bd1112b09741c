/*
 * Stand-in for the host framework, not the real one: the metadata a parse fills in.
 */
package org.apache.tika.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tika.parser.ParseContext;

/**
 * Names with one or more values each, in the order the names were first set.
 */
public class Metadata {

    private final Map<String, List<String>> values = new LinkedHashMap<>();

    public static Metadata newInstance(ParseContext context) {
        return new Metadata();
    }

    /** Replaces every value of the property with this one. */
    public void set(Property property, String value) {
        values.remove(property.name());
        add(property, value);
    }

    public void set(Property property, int value) {
        set(property, Integer.toString(value));
    }

    public void set(Property property, boolean value) {
        set(property, Boolean.toString(value));
    }

    /** Adds a value after those the property already has. */
    public void add(Property property, String value) {
        values.computeIfAbsent(property.name(), name -> new ArrayList<>()).add(value);
    }

    /** The first value, or null when the property has none. */
    public String get(Property property) {
        List<String> list = values.get(property.name());
        return list == null ? null : list.get(0);
    }

    public Set<String> names() {
        return values.keySet();
    }

    public List<String> getValues(String name) {
        return values.getOrDefault(name, List.of());
    }
}
