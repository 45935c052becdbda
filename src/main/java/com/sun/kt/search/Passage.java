package com.sun.kt.search;

import unnamed.ArrayUtil;
import unnamed.RawPassage;

/**
 * A passage of a hit: a window of one of its saved string fields, with the query's words that
 * matched in it.
 */
public class Passage {
    protected RawPassage raw;

    public Passage(RawPassage raw) {
        this.raw = raw;
    }

    public String getField() {
        return raw.field;
    }

    /**
     * The plain text of the passage.
     */
    public String getText() {
        return raw.text;
    }

    /**
     * The passage marked up by the highlighter: the context between the matches inside its
     * context tags, each match through highlightMatching. Only text is escaped, never the tags.
     */
    public String highlight(PassageHighlighter hl, boolean xmlEscape) {
        StringBuffer buffer = new StringBuffer(hl.startPassage());
        int last = 0;
        // Spans are [start, end) pairs into the text, in ascending order. The loop runs one step
        // past the last pair, to the text's end, to emit the tail. Example: "a big cat" with spans
        // [2, 5] gives context "a ", match "big" (code 0), then context " cat".
        for (int i = 0; i <= raw.spans.length; i += 2) {
            int end = (i < raw.spans.length) ? raw.spans[i] : raw.text.length();
            // Empty context, such as two adjacent matches, gets no context tags.
            if (end > last) {
                buffer.append(hl.startContext());
                if (xmlEscape) {
                    ArrayUtil.appendEscapedMarkup(raw.text.substring(last, end), buffer);
                } else {
                    buffer.append(raw.text, last, end);
                }
                buffer.append(hl.endContext());
            }
            if (i < raw.spans.length) {
                // The highlighter escapes the match itself when xmlEscape is set.
                hl.highlightMatching(raw.text.substring(raw.spans[i], raw.spans[i + 1]), i / 2,
                                     buffer, xmlEscape);
                last = raw.spans[i + 1];
            }
        }
        return buffer.append(hl.endPassage()).toString();
    }
}
