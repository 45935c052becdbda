package com.sun.kt.search;

import java.util.Map;
import unnamed.Index;
import unnamed.Tokenizer;

public class Pipeline {
    public SearchEngine engine;
    public Tokenizer tok;
    public Pipeline(SearchEngine engine, int queueLength, int n, int id) {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public void index(String key, Map keyValues) throws SearchEngineException {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public void shutDown() {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public void flush() {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
}
