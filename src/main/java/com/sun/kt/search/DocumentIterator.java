package com.sun.kt.search;

import java.util.Iterator;

public class DocumentIterator implements Iterator {
    public DocumentIterator(SearchEngine engine) {
        throw new UnsupportedOperationException("open: Passages, highlighting, saved fields of a hit, and the document walk");
    }
    public boolean hasNext() {
        throw new UnsupportedOperationException("open: Passages, highlighting, saved fields of a hit, and the document walk");
    }
    public Object next() {
        throw new UnsupportedOperationException("open: Passages, highlighting, saved fields of a hit, and the document walk");
    }
}
