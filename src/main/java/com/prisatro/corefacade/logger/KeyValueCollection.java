package com.prisatro.corefacade.logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The key-value pairs of one UI event, in the order they were added.
 */
public class KeyValueCollection {
    final Map<String, String> m_pairs = new LinkedHashMap<String, String>();

    public static KeyValueCollection create() {
        return new KeyValueCollection();
    }

    public static void destroy(KeyValueCollection kv) {
        kv.m_pairs.clear();
    }

    public void add(String key, String value) {
        m_pairs.put(key, value);
    }
}
