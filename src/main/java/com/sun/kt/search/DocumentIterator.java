package com.sun.kt.search;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import unnamed.AccumulatorSet;
import unnamed.FieldInfo;
import unnamed.Hit;
import unnamed.IndexInfo;

/**
 * Every live document of the engine once, as a Result, in partition and document order: the
 * hits of a negated empty set, which stands for every document.
 */
public class DocumentIterator implements Iterator {
    protected ResultSet set;
    protected Hit[] hits;
    protected int next;

    public DocumentIterator(SearchEngine engine) {
        // Refreshing first makes the partition list and document count current before the set is
        // built.
        engine.manager.refresh();
        List partitions = engine.manager.getPartitions();
        IndexInfo info = new IndexInfo();
        info.docCount = engine.manager.getNumDocs();
        AccumulatorSet all = new AccumulatorSet((FieldInfo[]) partitions.toArray(new FieldInfo[partitions.size()]), info, null, false);
        // Negating the empty set turns it into every document.
        all.setNegated(true);
        all.setLabel(engine.indexConfig.indexName);
        set = new ResultSet("", engine, all);
        // Asking for docCount top hits returns every live document.
        hits = all.getTopHits(0, info.docCount);
        // Null stands for no hits, so the iterator is then empty.
        if (hits == null) {
            hits = new Hit[0];
        }
    }

    public boolean hasNext() {
        return next < hits.length;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Result(set, hits[next++]);
    }
}
