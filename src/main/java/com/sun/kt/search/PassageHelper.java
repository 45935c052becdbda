package com.sun.kt.search;

import java.util.List;
import java.util.Map;

import unnamed.ArrayUtil;
import unnamed.Tokenizer;

/**
 * The passage helper shared by the Results of a ResultSet: it holds the query's words (given by
 * the hits, from their Candidate) and the parameters of the passages being pulled, and finds the
 * query's words in the text of a field.
 */
public class PassageHelper {
    protected char[][] words = new char[0][];
    protected Map parms;

    /**
     * The engine is not kept: what the passages need comes from the hits and the callers.
     */
    public PassageHelper(SearchEngine engine) {
    }

    /**
     * The keys of parmMap name the saved fields passages are taken from; null or empty takes
     * every saved string field. doc is not kept: matches is given each text.
     */
    public void setDocument(String doc, Map parmMap) {
        parms = parmMap;
    }

    /**
     * The words of the query, as written; case is ignored and * and ? are wildcards.
     */
    public void setWords(List queryWords) {
        // Null gives no words, so matches then finds nothing.
        words = new char[queryWords == null ? 0 : queryWords.size()][];
        for (int i = 0; i < words.length; i++) {
            words[i] = ((String) queryWords.get(i)).toCharArray();
        }
    }

    public boolean wants(String fieldName) {
        // Null or empty parameters select every field.
        return parms == null || parms.isEmpty() || parms.containsKey(fieldName);
    }

    /**
     * The spans [start, end, ...] of the words of text (as the Tokenizer finds them when
     * indexing) that are words of the query.
     */
    public int[] matches(String text) {
        char[] chars = text.toCharArray();
        int[] spans = Tokenizer.wordSpans(text);
        int n = 0;
        // Matching spans are packed at the front of the same array. n never passes i, so no pair
        // is overwritten before it is read.
        for (int i = 0; i < spans.length; i += 2) {
            for (int j = 0; j < words.length; j++) {
                if (ArrayUtil.matchesSubRange(words[j], chars, false, spans[i], spans[i + 1])) {
                    spans[n++] = spans[i];
                    spans[n++] = spans[i + 1];
                    // A word of the text counts once, however many query words it matches.
                    break;
                }
            }
        }
        // Only the n packed values are kept. Example: spans [0,3, 4,7] where only the second word
        // matches give [4, 7].
        return (int[]) ArrayUtil.copyArrayPrefix(spans, n);
    }
}
