/*
 * Holds one eagerly created CoreManager for the process. It owns a single CoreLogger, and every
 * getCoreLogger call returns that logger.
 */
package com.prisatro.corefacade.coremanagement;

import com.prisatro.corefacade.logger.CoreLogger;

/**
 * The process-wide core service and its logger.
 */
public class CoreManager {
    private static final CoreManager s_service = new CoreManager();
    private final CoreLogger m_coreLogger = new CoreLogger();

    public static CoreManager getService() {
        return s_service;
    }

    public CoreLogger getCoreLogger() {
        return m_coreLogger;
    }
}
