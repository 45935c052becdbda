package unnamed;

import com.sun.kt.search.SearchEngine;

/**
 * The options of a document source: the engine that receives its documents.
 */
public class Options {
    public SearchEngine target;

    /**
     * target is kept as given; null is not rejected here.
     */
    public Options(SearchEngine target) {
        this.target = target;
    }
}
