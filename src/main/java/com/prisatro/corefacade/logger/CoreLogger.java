package com.prisatro.corefacade.logger;

import com.prisatro.util.Log;

import java.util.Map;

/**
 * Logs a UI event as one line of its pairs.
 */
public class CoreLogger {
    public void logUIEvent(KeyValueCollection kv) {
        StringBuilder line = new StringBuilder("UI event:");
        for (Map.Entry<String, String> pair : kv.m_pairs.entrySet()) {
            line.append(' ').append(pair.getKey()).append('=').append(pair.getValue());
        }
        Log.i(Log.atm, line.toString());
    }
}
