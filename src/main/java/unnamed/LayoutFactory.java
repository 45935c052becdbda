package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates a parsed query over the partitions (frames). A word becomes a PostingList of its
 * dictionary entries; &lt;and&gt; and &lt;or&gt; combine AccumulatorSets (strategy 1 merges, 2
 * adds), &lt;not&gt; negates one; relations read the cursors of saved fields, and each proximity
 * operator is laid out by a LineBreaker.
 */
public class LayoutFactory {
    public static boolean preferCompact;
    /**
     * false when fieldCross is set: words are then looked for in all fields, whatever fields the
     * search names.
     */
    public boolean restrictFields = true;
    public FieldInfo[] frames;
    protected SearchRequest request;
    protected IndexInfo index;
    protected List fields;
    /** the field multipliers as name=value pairs, for FieldInfo.weightsFor */
    protected String multiplierSpec = "";
    /**
     * -1 means no limit for each of these three settings.
     */
    protected long maxWCTime = -1;
    protected long proxLimit = -1;
    protected int maxTerms = -1;
    protected boolean allUpperIsCI;
    protected boolean alwaysFindCaseVariants;
    /** term to the live documents of all partitions that hold it */
    protected Map docFreqs = new HashMap();

    public LayoutFactory(SearchRequest request, IndexInfo index) {
        this.request = request;
        this.index = index;
    }

    public void setFieldMultipliers(Map mults) {
        StringBuffer spec = new StringBuffer();
        Iterator iter = mults.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            // Every pair, the last one included, is followed by a comma.
            spec.append(entry.getKey()).append('=').append(entry.getValue()).append(',');
        }
        multiplierSpec = spec.toString();
    }

    /**
     * Time allowed for the expansion of a wildcard word; -1 = no limit.
     */
    public void setMaxWildcardTime(long ms) {
        maxWCTime = ms;
    }

    /**
     * Time allowed for each proximity operator; -1 = no limit.
     */
    public void setProximityLimit(long limit) {
        proxLimit = limit;
    }

    /**
     * Most terms a wildcard word expands to; -1 = no limit.
     */
    public void setMaxTerms(int n) {
        maxTerms = n;
    }

    public void setAllUpperIsCaseInsensitive(boolean b) {
        allUpperIsCI = b;
    }

    public void setAlwaysFindCaseVariants(boolean b) {
        alwaysFindCaseVariants = b;
    }

    /**
     * The documents of partitions (FieldInfo) matching queryData; null for no query.
     */
    public AccumulatorSet evaluate(List partitions, Object queryData) {
        frames = (FieldInfo[]) partitions.toArray(new FieldInfo[partitions.size()]);
        Arrays.sort(frames);
        // null fields means words are looked for in every field.
        fields = restrictFields ? request.fields : null;
        // Statistics are computed from the partitions only when none were given, and even when
        // there is no query.
        if (index == null) {
            index = statistics();
        }
        if (queryData == null) {
            return null;
        }
        AccumulatorSet result = eval(queryData);
        // every partition gets a column, so that each candidate has one to take its labels from
        for (int i = 0; i < frames.length; i++) {
            result.columnFor(frames[i]);
        }
        result.normalize();
        result.setLabels(request.words);
        return result;
    }

    public AccumulatorSet create() {
        AccumulatorSet set = new AccumulatorSet(frames, index, request.sortKeys, false);
        set.includeList = fields;
        return set;
    }

    protected IndexInfo statistics() {
        IndexInfo info = new IndexInfo();
        long length = 0;
        for (int i = 0; i < frames.length; i++) {
            DocSet deleted = frames[i].getFilter();
            // Documents are numbered from 1 to size().
            for (int doc = 1; doc <= frames[i].size(); doc++) {
                if (deleted == null || !deleted.contains(doc)) {
                    info.docCount++;
                    length += frames[i].getLength(doc);
                }
            }
        }
        // With no live documents the average is 0, not a division by zero.
        info.avgLength = (info.docCount == 0) ? 0 : (float) length / info.docCount;
        info.scale = info.avgLength;
        return info;
    }

    /**
     * The live documents of all partitions that hold term: the documents that the statistics'
     * docCount counts.
     */
    protected int docFreq(String term) {
        // Counts are cached for the life of the factory, keyed by term only.
        Integer known = (Integer) docFreqs.get(term);
        if (known != null) {
            return known.intValue();
        }
        int n = 0;
        for (int i = 0; i < frames.length; i++) {
            TermInfo info = frames[i].lookup(term);
            if (info == null) {
                continue;
            }
            // With no filter the dictionary count is used as it is; otherwise the term's documents
            // are counted one by one.
            if (frames[i].getFilter() == null) {
                n += info.docCount;
                continue;
            }
            Index postings = frames[i].getIndex(info);
            // the enumerator skips the deleted documents
            TermPostings docs = (postings == null) ? null : postings.createEnumerator(null, null);
            while (docs != null && docs.nextDoc()) {
                n++;
            }
        }
        docFreqs.put(term, new Integer(n));
        return n;
    }

    protected AccumulatorSet eval(Object node) {
        if (node instanceof String) {
            PostingList word = postings((String) node);
            word.setScored(true);
            AccumulatorSet set = create();
            set.load(word);
            return set;
        }
        Segment seg = (Segment) node;
        switch (seg.kind) {
            case 0:
            case 1:
                AccumulatorSet result = eval(seg.parts[0]);
                for (int i = 1; i < seg.parts.length; i++) {
                    // The strategy is set on the left result before each combine: kind 0 combines
                    // with strategy 1, kind 1 with strategy 2.
                    result.strategy = (seg.kind == 0) ? 1 : 2;
                    result.combine(eval(seg.parts[i]));
                }
                return result;
            case 2:
                AccumulatorSet operand = eval(seg.parts[0]);
                // Negation toggles, so a double negation cancels.
                operand.setNegated(!operand.negated);
                return operand;
            case 12:
            case 13:
            case 14:
            case 19:
            case 26:
            case 27:
            case 28:
            case 39:
                return layout(seg);
            default:
                // Every kind not listed above is treated as a relation.
                return relation(seg);
        }
    }

    /**
     * A relation "field op value" through the cursors of the saved field in each partition.
     */
    protected AccumulatorSet relation(Segment seg) {
        AccumulatorSet set = create();
        for (int i = 0; i < frames.length; i++) {
            // Field names are looked up in lower case.
            Object saved = frames[i].getSavedFields().get(((String) seg.parts[0]).toLowerCase());
            TermPostings cursor = null;
            if (saved instanceof StringSavedField) {
                cursor = ((StringSavedField) saved).createCursor(frames[i], seg.kind, seg.parts[1]);
            } else if (saved instanceof FloatSavedField && seg.kind <= 8) {
                // a float field holds no text: the text operators match none of its documents
                cursor = ((FloatSavedField) saved).createCursor(frames[i], seg.kind, number((String) seg.parts[1]));
            }
            // A partition without the field, or without a cursor for it, gets no column and
            // contributes nothing.
            if (cursor == null) {
                continue;
            }
            TermAccumulator column = set.columnFor(frames[i]);
            while (cursor.nextDoc()) {
                // Every document the cursor yields scores 1; size and liveCount grow together.
                column.setScore(column.buffer.size++, cursor.getDocId(), 1);
                column.buffer.liveCount++;
            }
        }
        return set;
    }

    /**
     * The Float of text; null (which no float field matches) when it is no number.
     */
    protected Float number(String text) {
        try {
            return new Float(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A proximity operator: its words and its other operands, evaluated as extra layouts, laid
     * out by a LineBreaker. A word found nowhere matches no document; &lt;near&gt;, whose words
     * may be missing, leaves it out.
     */
    protected AccumulatorSet layout(Segment seg) {
        List words = new ArrayList();
        List extra = new ArrayList();
        for (int i = 0; i < seg.parts.length; i++) {
            Indexed item;
            if (seg.parts[i] instanceof Integer) {
                // Integer parts are skipped and get no accumulator id.
                continue;
            } else if (seg.parts[i] instanceof String) {
                PostingList word = postings((String) seg.parts[i]);
                // Only kind 14 drops a word found nowhere. For any other kind the empty list
                // stays, so no document matches.
                if (word.size() == 0 && seg.kind == 14) {
                    continue;
                }
                words.add(word);
                item = word;
            } else {
                item = eval(seg.parts[i]);
                extra.add(item);
            }
            // The id is the operand's place among the kept operands, words and others counted
            // together.
            item.setAccumulatorId(words.size() + extra.size() - 1);
        }
        // When every part is skipped, the result is an empty set.
        if (words.isEmpty() && extra.isEmpty()) {
            return create();
        }
        LayoutOptions options = new LayoutOptions();
        // <is>, <begins> and <finishes> find the field values of their words through the rows
        options.collectRows = seg.kind >= 26 && seg.kind <= 28;
        LineBreaker breaker = new LineBreaker(this, seg, seg.kind, options, words, new ArrayList(), extra, null);
        // A deadline of 0 means no time limit.
        AccumulatorSet set = breaker.build((proxLimit > 0) ? System.currentTimeMillis() + proxLimit : 0);
        // A single word is not checked against value bounds.
        if (options.collectRows && words.size() > 1) {
            keepValueBounds(set, seg.kind);
        }
        return set;
    }

    /**
     * Drops from set the documents where no row of matched positions starts (kinds 26 and 27)
     * and ends (kinds 26 and 28) at the bounds of one field value.
     */
    protected void keepValueBounds(AccumulatorSet set, int kind) {
        for (int i = 0; i < set.columns.length; i++) {
            IndexBuffer b = (set.columns[i] == null) ? null : set.columns[i].buffer;
            for (int e = 0; b != null && e < b.size; e++) {
                // Entries already dropped are skipped, so liveCount drops once per entry.
                if (b.ids[e] != -1 && !atValueBounds(set.columns[i].field, b, e, kind)) {
                    b.ids[e] = -1;
                    b.liveCount--;
                }
            }
        }
    }

    protected boolean atValueBounds(FieldInfo partition, IndexBuffer b, int e, int kind) {
        // Without rows no bound can be shown, so the entry is dropped.
        if (b.rows == null) {
            return false;
        }
        for (int r = b.start[e]; r < b.end[e]; r += b.stride) {
            // -1 leaves that bound unchecked. A row's first int is the first matched position and
            // its last int is the last.
            int first = (kind == 28) ? -1 : b.rows[r];
            int last = (kind == 27) ? -1 : b.rows[r + b.stride - 1];
            if (partition.isValue(b.ids[e], first, last)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The entries of word in every partition: the word itself, its case variants (a lower-case
     * word, or an all-capitals one with allUpperIsCI, or any with alwaysFindCaseVariants) or, with
     * '*' or '?', the terms it matches.
     */
    protected PostingList postings(String word) {
        PostingList list = new PostingList(word);
        boolean wild = word.indexOf('*') >= 0 || word.indexOf('?') >= 0;
        boolean anyCase = alwaysFindCaseVariants || word.equals(word.toLowerCase())
            || (allUpperIsCI && word.equals(word.toUpperCase()));
        char[] chars = word.toCharArray();
        Set variants = new HashSet();
        long start = System.currentTimeMillis();
        for (int i = 0; i < frames.length; i++) {
            int[] ids = fieldIds(frames[i], fields);
            // An empty array means the partition has none of the named fields; null means every
            // field.
            if (ids != null && ids.length == 0) {
                continue;
            }
            // A word that is neither wild nor case-insensitive needs only a single lookup.
            if (!wild && !anyCase) {
                TermInfo info = frames[i].lookup(word);
                if (info != null) {
                    list.add(new BreakOption(this, frames[i], info, ids, false));
                }
                continue;
            }
            Iterator terms = frames[i].terms();
            while (terms.hasNext()) {
                TermEntry entry = (TermEntry) terms.next();
                char[] term = entry.term.toCharArray();
                if (!wild) {
                    // the dictionary keeps case variants together, in case-insensitive order
                    int order = ArrayUtil.compareIgnoreCase(term, 0, term.length, chars, 0, chars.length);
                    // The loop stops once past the word in case-insensitive order; this relies on
                    // the dictionary's order.
                    if (order > 0) {
                        break;
                    }
                    if (order == 0) {
                        list.add(new BreakOption(this, frames[i], entry.info, ids, !entry.term.equals(word)));
                    }
                    continue;
                }
                // start is shared by all partitions, so once the time is spent, later partitions
                // add no wildcard terms.
                if (maxWCTime >= 0 && System.currentTimeMillis() - start > maxWCTime) {
                    break;
                }
                if (anyCase ? ArrayUtil.matchesWildcardCase(chars, term, false, term.length) : ArrayUtil.matchesWildcard(chars, term)) {
                    // maxTerms counts distinct terms across all partitions. A term already taken
                    // is still added from later partitions; new ones are skipped, not the loop
                    // stopped.
                    if (!variants.contains(entry.term)) {
                        if (maxTerms >= 0 && variants.size() >= maxTerms) {
                            continue;
                        }
                        variants.add(entry.term);
                    }
                    list.add(new BreakOption(this, frames[i], entry.info, ids, true));
                }
            }
        }
        list.sort();
        return list;
    }

    /**
     * The ids of the fields of partition named in names; null when names is null.
     */
    protected int[] fieldIds(FieldInfo partition, List names) {
        if (names == null) {
            return null;
        }
        int[] ids = new int[names.size()];
        int n = 0;
        for (int i = 0; i < names.size(); i++) {
            int id = partition.fieldId((String) names.get(i));
            // Only ids above 0 are kept.
            if (id > 0) {
                ids[n++] = id;
            }
        }
        return (int[]) ArrayUtil.copyArrayPrefix(ids, n);
    }
}
