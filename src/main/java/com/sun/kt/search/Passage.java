package com.sun.kt.search;

import unnamed.RawPassage;

public class Passage {
    public Passage(RawPassage raw) {
        throw new UnsupportedOperationException("open: Passages, highlighting, saved fields of a hit, and the document walk");
    }
}
