/*
 * Wraps passages and matching text in four tag strings given by the caller, and gives empty
 * strings for context start and end. highlightMatching appends the match between its tags and
 * returns the same buffer it was given. When xmlEscape is set, only the content goes through
 * ArrayUtil.appendEscapedMarkup; the tags are always appended as given.
 */
package com.sun.kt.search;

import unnamed.ArrayUtil;

public class SimpleHighlighter implements PassageHighlighter {
    String passageStartTag;
    String matchingEndTag;
    String matchingStartTag;
    String passageEndTag;

    public String startPassage() {
        return passageStartTag;
    }

    public String endPassage() {
        return passageEndTag;
    }

    public SimpleHighlighter(String passageStartTag, 
                            String passageEndTag,
                            String matchingStartTag,
                            String matchingEndTag) {
        this.passageStartTag = passageStartTag;
        this.passageEndTag = passageEndTag;
        this.matchingStartTag = matchingStartTag;
        this.matchingEndTag = matchingEndTag;
    }

    public String startContext() {
        return "";
    }

    
    public StringBuffer highlightMatching(String content, int matchingCode, StringBuffer buffer,
                                        boolean xmlEscape) {
        if (xmlEscape) {
            buffer.append(matchingStartTag);
            // Only the content is escaped; the tags are written as they are, so they can carry
            // markup.
            ArrayUtil.appendEscapedMarkup(content, buffer);
            buffer.append(matchingEndTag);
        }
        else {
            // String concatenation writes a null tag or content as "null".
            buffer.append(matchingStartTag + content + matchingEndTag);
        }
        return buffer;
    }


    public String endContext() {
        return "";
    }
}
