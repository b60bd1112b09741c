/*
 * Stand-in for the host framework, not the real one: what the host hands a parse besides the
 * document.
 */
package org.apache.tika.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects the host hands a parse, one per class.
 */
public class ParseContext {

    private final Map<Class<?>, Object> values = new HashMap<>();

    public <T> void set(Class<T> type, T value) {
        values.put(type, value);
    }

    /** The object set for the class, or null. */
    public <T> T get(Class<T> type) {
        return type.cast(values.get(type));
    }
}
