package com.sun.kt.search;

import java.util.Map;

public class PHLP {
    public PHLP(SearchEngine engine) {
        throw new UnsupportedOperationException("open: Passages, highlighting, saved fields of a hit, and the document walk");
    }
    public void setDocument(String doc, Map parmMap) {
        throw new UnsupportedOperationException("open: Passages, highlighting, saved fields of a hit, and the document walk");
    }
}
