package com.sun.kt.search;

import java.util.Map;
import java.util.Properties;
import unnamed.Index;

public class IndexConfig {
    public String indexDir;
    public String postingsType;
    public String lockDir;
    public boolean asyncMerges;
    public int mergeRate;
    public int maxMergeSize;
    public int numPipelines;
    public int queueLength;
    public Map fieldInfo;
    public String indexName;
    public IndexConfig(Properties properties) {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
}
