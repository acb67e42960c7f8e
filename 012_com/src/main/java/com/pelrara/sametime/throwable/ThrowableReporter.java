package com.pelrara.sametime.throwable;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports throwables that toolkit threads catch at their top level.
 */
public class ThrowableReporter
{
    /**
     * One shared reporter. Every report goes at SEVERE, with the throwable attached, to the logger
     * named after this package.
     */
    private static ThrowableReporter c_instance = new ThrowableReporter();

    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.throwable");

    public static ThrowableReporter getInstance()
    {
        return c_instance;
    }

    public void caughtThrowable(Throwable t)
    {
        m_logger.logp(Level.SEVERE, getClass().getName(), "caughtThrowable", "Caught throwable: ", t);
    }
}
