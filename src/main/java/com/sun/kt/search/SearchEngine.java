/*
 * Opens the index through a Document manager configured from IndexConfig and keeps a pool of
 * indexing Pipelines in a LinkedList. That list is both the set of idle pipelines and the monitor
 * for waiting on them. index and getIndexingPipeline take a pipeline from the front, waiting while
 * none is idle, and give it back at the end with a notifyAll. flush and close wait until all
 * numPipelines are back before acting on them. Searches build a ResultSet that reads this engine's
 * QueryConfig, and several methods do nothing when manager is null, as it is after the no-argument
 * constructor.
 */
package com.sun.kt.search;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import unnamed.Config;
import unnamed.Document;
import unnamed.IndexInfo;
import unnamed.LayoutResources;
import unnamed.PartitionMerger;

public class SearchEngine implements Searcher {
    /**
     * Set by the public constructors; left null by the no-argument one, which the null checks
     * below allow for.
     */
    protected Document manager;
    /**
     * Holds only the idle pipelines; the list size is below numPipelines while any are lent out.
     */
    protected LinkedList pipes;

    protected static Log log = Log.getLog();
    protected IndexConfig indexConfig;
    protected QueryConfig queryConfig;
    protected int next;
    protected static String logTag = "SE";


    public SearchEngine(Properties indexProperties, 
            Properties queryProperties) throws SearchEngineException {
        indexConfig = new IndexConfig(indexProperties);
        queryConfig = new QueryConfig(queryProperties);

        try {
            manager = Document.open(indexConfig.indexDir, 
                                          indexConfig.postingsType, 
                                          true, 
                                          indexConfig.lockDir);
            manager.setWritable(true);
            manager.setLongRunning(true);
            manager.setAsyncMerges(indexConfig.asyncMerges);
            manager.setMergeRate(indexConfig.mergeRate);
            manager.setMaxMergeSize(indexConfig.maxMergeSize);
        } catch (IOException ioe) {
            throw new SearchEngineException("Error opening index: " + 
                    indexConfig.indexDir, ioe);
        }

        pipes = new LinkedList();
        for (int i = 0; i < indexConfig.numPipelines; i++) {
            // Builds numPipelines pipelines, each given the queue length and its own index i.
            pipes.add(new Pipeline(this,indexConfig.queueLength, 1, i));
        }
        // The first pipeline is taken out, gets every configured field through its tok, then goes
        // to the back of the list, so it is the last one picked.
        Pipeline master = (Pipeline) pipes.removeFirst();
        Iterator iter = indexConfig.fieldInfo.values().iterator();
        while (iter.hasNext()) {
            Config field = (Config) iter.next();
            master.tok.addField(1,8,0
                                        ,0,field);
        }
        pipes.add(master);
    }

    public String toString() {
        return "indexDir: " + indexConfig.indexDir;
    }

    /**
     * Sets the query configuration for this search engine.
     *
     * @param properties the new config
     */
    public void setQueryConfig(Properties properties) {
        // Replaces the whole object; a property left out here goes back to its default, not to its
        // previous value.
        queryConfig = new QueryConfig(properties);
    }


    /**
     * Leaves every field null, so the null-checking methods below do nothing.
     */
    protected SearchEngine()
    {
        
    }

    public void index(String key, Map keyValues) 
    throws SearchEngineException 
    {
        // Keeps the failure so the pipeline can be put back before the exception is thrown again.
        SearchEngineException caught = null;

        // round robin among pipelines

        Pipeline pipe;

        synchronized (pipes) {
            // Waits while every pipeline is lent out; an interrupt is swallowed and the loop
            // checks again.
            while (pipes.size() == 0) {
                try {
                    pipes.wait();
                } catch (InterruptedException ie) {
                }
            }
            // Taking from the front and returning to the back moves the work round robin through
            // the pool.
            pipe = (Pipeline) pipes.removeFirst();
        }

        try {
            pipe.index(key, keyValues);
        } catch (SearchEngineException ise) {
            caught = ise;
        } finally {
            // Runs on success and failure alike, so a failed index call still gives back its
            // pipeline and wakes any thread waiting in index, flush, close or getIndexingPipeline.
            synchronized (pipes) {
                pipes.add(pipe); 
                pipes.notifyAll();
            }
            if (caught != null) {
                throw caught;
            }
        }
    }

    public boolean merge() 
    {
        if (manager == null) {
            return false;
        }
        // A null merger means there is nothing to merge, which gives false.
        PartitionMerger merger = manager.getMerger(manager.getMergeablePartitions());
        if (merger == null) {
            return false;
        }
        merger.mergeNow();
        return true;
    }

    public void recover()  throws SearchEngineException  {
        if  (manager == null) {
            return;
        }
        try {
            Document.recover(indexConfig.indexDir);
        } catch (IOException ioe) {
            throw new SearchEngineException("Error recovering index",ioe);
        }
    }

    public ResultSet search(String query, String sortSpec, List fields)
        throws SearchEngineException
    {
        // The public form passes no IndexInfo.
        return search(query,sortSpec,fields,null);
    }


    /**
     * The public search passes null for info.
     */
    protected ResultSet search(String query, String sortSpec, List fields,
                                            IndexInfo info)
        throws SearchEngineException
    {
        return new ResultSet(query, sortSpec, fields, info, this);
    }

    public void delete(List keys) 
        throws SearchEngineException 
    {
        if (manager == null) {
            return;
        }
        try {
            // A list holding a non-String key makes deleteAll throw ClassCastException, reported
            // as a SearchEngineException.
            manager.deleteAll(keys);
        } catch (ClassCastException cce) {
            throw new SearchEngineException("Non-String document key", 
                                                            cce);
        }
    }

    /**
     * Blocks until every pipeline is back in the pool, so a pipeline taken with
     * getIndexingPipeline and never returned keeps this waiting.
     */
    public synchronized void close() throws SearchEngineException 
    {
        synchronized (pipes) {
            while (pipes.size() != indexConfig.numPipelines) {
                        try {
                            pipes.wait();
                         } catch (InterruptedException ie) {}
            }
            Iterator iter = pipes.iterator();
            while (iter.hasNext()) {
                Pipeline pipe = (Pipeline) iter.next();
                // All pipelines are shut down while the lock is held, so none can be lent out
                // before the manager closes.
                pipe.shutDown();
            }
        }
        try {
            manager.close();
        } catch (IOException ioe) {
            throw new SearchEngineException("Error closing engine", ioe);
        }
    }


    // get number of document in the index
    public int getNDocs() {
        // Unlike the other manager calls, this has no null check.
        return manager.getNumDocs();
    }

    public void delete(String docKey) {
        if (manager == null) {
            return;
        }
        manager.delete(docKey);
    }

    public String getName() {
        return indexConfig.indexName;
    }

    public void flush() throws SearchEngineException {
        if (manager == null) {
            return;
        }
        synchronized (pipes) {
            // Waiting for the full pool first means no pipeline is mid-index while all of them
            // flush under the lock.
            while (pipes.size() != indexConfig.numPipelines) {
                try {
                    pipes.wait();
                } catch (InterruptedException ie) {}
            }
            Iterator iter = pipes.iterator();
            while (iter.hasNext()) {
                ((Pipeline) iter.next()).flush();                
            }
            // Wakes the threads that wait for a pipeline, since the lock kept them out during the
            // flush.
            pipes.notifyAll();
        }
    }

    // takes a pipeline out of the pool for indexing from outside; give it back with returnIndexingPipeline
    public Pipeline getIndexingPipeline()
    {
        synchronized (pipes) {
            while (pipes.size() == 0) {
                try {
                    pipes.wait();
                } catch (InterruptedException ie) {}
            }
            // The caller owns this pipeline until returnIndexingPipeline; until then flush and
            // close wait for it.
            return (Pipeline) pipes.removeFirst();
        }
    }


    public void optimize() throws SearchEngineException {
        if (manager == null) {
            return;
        }
        try {
            manager.optimize();
        } catch (Exception ex) {
            throw new SearchEngineException("Error optimizing index",
                                                            ex);
        }
    }

    public Iterator getDocumentIterator() {
        return new DocumentIterator(this);
    }

    public SearchEngine(Properties properties) throws SearchEngineException {
        this(properties, properties);
    }

    public void purge() {
        if (manager == null) {
            return;
        }
        manager.purge();
    }

    public void returnIndexingPipeline(Pipeline pipe)
    {
        // A pipeline from another engine is not added, so this pool holds only its own pipelines.
        if (pipe.engine != this) {
            LayoutResources.log(logTag, 1, "Returning pipeline from " + pipe.engine + " to " + this + ": ignoring");
            return;
        }
        synchronized (pipes) {
            // Adds to the back, like index does, and wakes waiters in index, flush, close and
            // getIndexingPipeline.
            pipes.add(pipe);
            pipes.notifyAll();
        }
    }


}
