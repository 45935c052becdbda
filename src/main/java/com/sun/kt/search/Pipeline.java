package com.sun.kt.search;

import java.io.IOException;
import java.util.Map;
import unnamed.Tokenizer;

/**
 * An indexing pipeline of an engine: its tokenizing stage tok builds a partition in memory from
 * the documents indexed, and flush() writes it to the index, which happens by itself once
 * queueLength documents are held.
 */
public class Pipeline {
    public SearchEngine engine;
    public Tokenizer tok;
    protected int queueLength;
    protected int id;

    /**
     * n, a number of stages, is an unused parameter: a pipeline has the one tokenizing stage.
     */
    public Pipeline(SearchEngine engine, int queueLength, int n, int id) {
        this.engine = engine;
        this.queueLength = queueLength;
        this.id = id;
        this.tok = new Tokenizer(engine.manager);
    }

    public void index(String key, Map keyValues) throws SearchEngineException {
        try {
            // An IllegalArgumentException from the tokenizer is rethrown with the document's key.
            tok.index(key, keyValues);
        } catch (IllegalArgumentException e) {
            throw new SearchEngineException("Cannot index " + key, e);
        }
        // Checked after every document, so the flush comes on the document that brings the count
        // to queueLength.
        if (tok.docCount >= queueLength) {
            flush();
        }
    }

    /**
     * Flushes, then leaves the index.
     */
    public void shutDown() throws SearchEngineException {
        // Flushing comes before close, so the documents still held are written.
        flush();
        tok.close();
    }

    public void flush() throws SearchEngineException {
        try {
            tok.flush();
        } catch (IOException e) {
            throw new SearchEngineException("Error flushing pipeline " + id, e);
        }
    }
}
