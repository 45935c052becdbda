/*
 * Runs one query when the query-taking constructor builds it. The query is parsed with a
 * QueryBuilder; on a syntax error the work stops and no hits are kept. Otherwise a LayoutFactory
 * is set up from the engine's QueryConfig, the document manager is refreshed, and the query is
 * evaluated over its partitions. The time taken is kept in queryTime. getResults wraps a slice of
 * the top hits in Result objects that point back to this set, which lends them its one lazily made
 * PassageHelper.
 */
package com.sun.kt.search;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccumulatorSet;
import unnamed.Hit;
import unnamed.IndexInfo;
import unnamed.LayoutFactory;
import unnamed.QueryBuilder;
import unnamed.SearchRequest;

public class ResultSet {
    protected SearchEngine engine;
    protected SearchRequest searchRequest;
    protected String query;
    /**
     * Holds the start time while the constructor runs, then the elapsed milliseconds.
     */
    protected long queryTime;
    protected PassageHelper passageHelper;
    /**
     * Null after a syntax error or when evaluation returns nothing; size and getResults treat that
     * as no hits.
     */
    protected AccumulatorSet hitSet;

    public int getNumDocs() {
        return engine.manager.getNumDocs();
    }

    /**
     * Made on first use and then reused by every Result from this set.
     */
    protected PassageHelper getPassageHelper()
    {
        if (passageHelper == null) {
            passageHelper = new PassageHelper(engine);
        }
        return passageHelper;
    }

    public int size() {
        if (hitSet == null) {
            return 0;
        }
       return hitSet.countItems();
    }

    public List getResults(int offset, int count) throws SearchEngineException
    {
        if (hitSet == null) {
            return new ArrayList();
        }
        // Wraps each hit in the order getTopHits returns it; a null or empty array gives an empty
        // list.
        Hit[] hits = hitSet.getTopHits(offset, count);
        if (hits == null || hits.length == 0) {
            return new ArrayList();
        }
        List results = new ArrayList();
        for (int i = 0; i < hits.length; i++) {
            results.add(new Result(this, hits[i]));
        }
        return results;
    }

    /**
     * Takes hits that are already evaluated, so nothing is parsed or timed and queryTime stays 0.
     */
    protected ResultSet(String query, SearchEngine engine, 
                     AccumulatorSet hitSet)
    {
        this.query = query;
        this.engine = engine;
        this.hitSet = hitSet;
    }

    protected ResultSet()
    {
    }

    public boolean querySyntaxError() 
    {
        // Reflects the parse done by the query-taking constructor.
        return searchRequest.hasSyntaxError();
    }

    protected ResultSet (String query, 
                      String sortSpec,
                      List fields,
                      IndexInfo info,
                      SearchEngine engine)
    {
        this.query = query;
        this.engine = engine;

        // Timing starts before parsing, so the elapsed time covers parsing and evaluation.
        queryTime = System.currentTimeMillis();
        QueryBuilder builder = new QueryBuilder();
        searchRequest = builder.parse(0,
                                                                   query,
                                                                   fields,
                                                                   sortSpec,
                                                                   30,
                                                                   0,
                                                                   50);
        // With a syntax error the set keeps no hits, and queryTime covers parsing only.
        if (searchRequest.hasSyntaxError()) {
            queryTime = System.currentTimeMillis() - queryTime;
            return;
        }
        LayoutFactory factory = new LayoutFactory(searchRequest, info);
        // The settings are read from the engine's current QueryConfig now, so a later
        // setQueryConfig changes only searches made after it.
        factory.setFieldMultipliers(engine.queryConfig.fieldMults);
        factory.setMaxWildcardTime(engine.queryConfig.maxWCTime);
        factory.setProximityLimit(engine.queryConfig.proxLimit);
        factory.setMaxTerms(engine.queryConfig.maxTerms);
        factory.setAllUpperIsCaseInsensitive(engine.queryConfig.allUpperIsCI);
        factory.setAlwaysFindCaseVariants(engine.queryConfig.alwaysFindCaseVariants);
        // Words are looked for only in the fields the search names, unless fieldCross is set.
        factory.restrictFields = !engine.queryConfig.fieldCross;
            
        // The refresh comes before getPartitions, so evaluation runs over the partitions the
        // manager lists after refreshing.
        engine.manager.refresh();
        hitSet = factory.evaluate(engine.manager.getPartitions(),
                                         builder.getQueryData());
        if (hitSet != null) {
            // The label is set only when there are hits to label.
            hitSet.setLabel(engine.indexConfig.indexName);
        }
        queryTime = System.currentTimeMillis() - queryTime;
            
    }

    public long getQueryTime() {
        return queryTime;
    }
}
