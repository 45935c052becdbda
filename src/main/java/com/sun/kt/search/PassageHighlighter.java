package com.sun.kt.search;

/**
 * Gives the markup a Passage is rendered with: around the passage, around each piece of context
 * between the matches, and around each match.
 */
public interface PassageHighlighter {
    public String startPassage();

    public String endPassage();

    public String startContext();

    public String endContext();

    /**
     * Appends the matched content, marked, to the buffer and returns it; matchingCode is the
     * number of the match in its passage, from 0.
     */
    public StringBuffer highlightMatching(String content, int matchingCode, StringBuffer buffer,
                                        boolean xmlEscape);
}
