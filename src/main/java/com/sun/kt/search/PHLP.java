package com.sun.kt.search;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import unnamed.ArrayUtil;
import unnamed.Tokenizer;

/**
 * The passage helper shared by the Results of a ResultSet: it holds the query's words (given by
 * the hits, from their Candidate) and the parameters of the passages being pulled, and finds the
 * query's words in the text of a field.
 */
public class PHLP {
    protected char[][] words = new char[0][];
    protected Map parms;
    protected String document = "";

    /**
     * The engine is not kept: what the passages need comes from the hits and the callers.
     */
    public PHLP(SearchEngine engine) {
    }

    /**
     * doc is the text the query's words are looked for in. The keys of parmMap name the saved
     * fields passages are taken from; null or empty takes every saved string field.
     */
    public void setDocument(String doc, Map parmMap) {
        document = doc;
        parms = parmMap;
    }

    /**
     * The words of the query, as written; case is ignored and * and ? are wildcards.
     */
    public void setWords(List queryWords) {
        words = new char[queryWords == null ? 0 : queryWords.size()][];
        for (int i = 0; i < words.length; i++) {
            words[i] = ((String) queryWords.get(i)).toCharArray();
        }
    }

    public boolean wants(String fieldName) {
        return parms == null || parms.isEmpty() || parms.containsKey(fieldName);
    }

    /**
     * Makes text the document and returns the spans [start, end, ...] of its words (as the
     * Tokenizer finds them when indexing) that are words of the query.
     */
    public int[] matches(String text) {
        setDocument(text, parms);
        char[] chars = document.toCharArray();
        int[] spans = Tokenizer.wordSpans(document);
        int n = 0;
        for (int i = 0; i < spans.length; i += 2) {
            for (int j = 0; j < words.length; j++) {
                if (ArrayUtil.matchesSubRange(words[j], chars, false, spans[i], spans[i + 1])) {
                    spans[n++] = spans[i];
                    spans[n++] = spans[i + 1];
                    break;
                }
            }
        }
        return Arrays.copyOf(spans, n);
    }
}
