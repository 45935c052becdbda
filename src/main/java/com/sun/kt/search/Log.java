package com.sun.kt.search;

/**
 * The front's handle on the engine's log.
 */
public class Log {
    /**
     * Made once when the class loads; getLog always returns this instance.
     */
    protected static Log log = new Log();

    public static Log getLog() {
        return log;
    }
}
