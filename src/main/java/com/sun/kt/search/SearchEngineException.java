package com.sun.kt.search;

/**
 * An error of the search engine, with the exception that caused it.
 */
public class SearchEngineException extends Exception {
    /**
     * cause may be null, as IndexConfig passes when no exception caused the error.
     */
    public SearchEngineException(String message, Exception cause) {
        super(message, cause);
    }
}
