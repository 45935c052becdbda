/*
 * Wraps one Hit from a ResultSet and hands most calls straight to it: score, index name, stored
 * fields and the field iterator. Passage calls first get the PassageHelper shared by the owning
 * ResultSet. The list and map forms of getPassages reset that helper with the caller's parameter
 * map, then convert each RawPassage from the hit into a Passage. getNPassages and addPassageField
 * run the hit's passage setup once per Result, tracked by passSetup, before doing their own work.
 */
package com.sun.kt.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.Hit;
import unnamed.RawPassage;

public class Result {
    /**
     * False until getNPassages or addPassageField has run hit.setupPassages for this result.
     */
    protected boolean passSetup;
    protected Hit hit;
    protected ResultSet set;

    public Object getRawField(String fieldName) {
        // Reads the raw value from the hit's partition, using the hit's document ID.
        return hit.getPartition().getRawFieldValue(fieldName,hit.getDocID());
    }

    /**
     * Returns one Passage per RawPassage from the hit's iterator, in iteration order, or an empty
     * list when the hit gives no iterator.
     */
    public List getPassages(Map parmMap, int passageLimit, int matchingLimit) throws CloneNotSupportedException 
    {
        PassageHelper passageHelper = set.getPassageHelper();
        // One helper serves every result in the set, so it is reset with this call's parameter map
        // before the hit uses it.
        passageHelper.setDocument("",parmMap);
        List ret = new ArrayList();
        Iterator iter = hit.getPassageIterator(passageHelper,
                                                   passageLimit,
                                                   matchingLimit);
        if (iter == null) {
            return ret; // empty list
        }
            
        while (iter.hasNext()) {
            ret.add(new Passage((RawPassage) iter.next()));
        }
        return ret;
    }


    /**
     * Unlike the list form, this returns null rather than an empty map when the hit gives no
     * passage map.
     */
    public Map getPassages(Map parmMap, boolean interleaved, int passageCount, int overlap, int passageLimit, boolean allowDups) throws CloneNotSupportedException 
    {
        PassageHelper passageHelper = set.getPassageHelper();
        passageHelper.setDocument("",parmMap);
        Map ret = hit.getPassageMap(interleaved, 
                                                      passageCount, 
                                                      overlap, 
                                                      passageLimit, 
                                                      allowDups);
        if (ret == null) {
            return null;
        }
        // Builds a new map with the same keys, each holding a new list of Passage objects made
        // from that key's RawPassage list.
        Map sendBack = new HashMap();
        Iterator entries = ret.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry ent = (Map.Entry) entries.next();
            List passages = (List) ent.getValue();
            List passageList = new ArrayList();
            Iterator passageIter = passages.iterator();
            while (passageIter.hasNext()) {
                passageList.add(new Passage((RawPassage) passageIter.next()));
            }
            sendBack.put(ent.getKey(), passageList);
        }
        return sendBack;
    }


    public int getNPassages() throws CloneNotSupportedException 
    {
        // setupPassages runs at most once per Result; later calls go straight to the count.
        if (!passSetup) {
            PassageHelper passageHelper = set.getPassageHelper();
            hit.setupPassages( passageHelper);
            passSetup = true;
        }
        return hit.getPassageCount();
    }


    public float getScore() {
        return hit.getScore();
    }

    public String getIndexName() {
        return hit.getIndexName();
    }

    public void addPassageField(String fieldName,
                                int passageCount, 
                                int overlapBytes,
                                int passageLimit,
                                boolean allowPhrase) throws CloneNotSupportedException {
        // Same one-time setup as in getNPassages, so either method may be called first.
        if (!passSetup) {
            PassageHelper passageHelper = set.getPassageHelper();
            hit.setupPassages(  passageHelper);
            passSetup = true;
        }
        hit.addPassageField(fieldName, passageCount, overlapBytes, passageLimit, allowPhrase);
    }


    public Object getField(String fieldName) {
        return hit.getField(fieldName);
    }

    public Iterator getFieldIterator() {
        return hit.getFieldIterator();
    }

    /**
     * Only ResultSet.getResults builds these, passing itself so passage calls can reach its
     * helper.
     */
    protected Result(ResultSet set, Hit hit) {
        this.set = set;
        this.hit = hit;
    }
}
