package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
* This class is used to implement approximate string matching via
* a bigram method. It keeps a sorted list of character pairs ("bigrams"),
* each of which is associated with a bit-compressed, delta-encoded list
* of the documents in which the bigram appears.
*/
public class BigramTable {
    
    protected static final Logger log = Logger.getInstance();
    
    /**
     * Storage for the list of bigrams
     */
    protected char[] bigramChars;
    /**
     * Parallel to bigramPostings: entry i is the int stored ahead of postings stream i.
     * writeMergedPostings writes the unique doc count there.
     */
    protected int[] bigramDocCounts;
    /**
     * bigramChars holds two chars per bigram, so it has 2*bigramCount entries, sorted by first
     * char and then second char.
     */
    protected int bigramCount;
    protected BitBuffer[] bigramPostings;
    
    /**
     * Match a term that contains wildcards
     * @param term char array containing term to match including wildcards
     *     e.g. "abc?e*".  Letter case is ignored.
     * @return array of document IDs for matching terms (entries removed by
     *     filtering are -1), or null if nothing can match
     */
    protected int[] matchWildcard(char[] term){
        
        if (this.bigramChars == null) return null;
        if (term.length == 0) return null;
        
        final int docList[];
        // The loop runs term.length+1 times, with p from -1 to length-1, and adds at most two
        // chars each time. For "ab" that is (0,a), (a,b), (b,0), which is 6 chars.
        final char bigramList[] = new char[(term.length+1) * 2];
        final char literalChars[] = new char[term.length];
        int bigramCount = 0;
        int literalCount = 0;
        
        char ch1,ch2;
        // loop across the characters in the term, find the bigrams
        for (int p=-1, ct=0; p<term.length; p++) {
            if (p==-1){
                // front wildcarding..pair with null
                ch1 = 0;
            }
            else {
                // Both characters are folded so that letter case is ignored. The char value is
                // used as the index into foldTable.
                ch1 = CaseFoldingTables.foldTable[term[p]];
            }
            
            if (p == term.length-1){
                // end wildcarding
                ch2 = 0;
            }
            else {
                ch2 = CaseFoldingTables.foldTable[term[p+1]];
            }
            
            // Collects every literal character. The 0 padding and wildcards are left out. These
            // are used only if no bigram without a wildcard exists.
            if (ch1 != '?' && ch1 != '*' && ch1 != '\0'){
                literalChars[literalCount++] = CaseFoldingTables.foldTable[ch1];
            }
            
            // A pair is looked up only when neither side is a wildcard. The 0 padding counts as a
            // literal, so "ab*" yields (0,a) and (a,b), and the start of the term is anchored.
            if (ch1 != '?' && ch1 != '*' &&
                ch2 != '?' && ch2 != '*') {
                bigramList[ct++] = ch1;
                bigramList[ct++] = ch2;
                bigramCount++;
            }
        }
        
        ArrayList listList = new ArrayList();
        if (bigramCount > 0) {
            // look up each bigram
            int bp=0;
            for (int i=0; i<bigramCount; i++) {
                BigramEntry gram0 = this.findBigram(bigramList[bp],bigramList[bp+1]);
                bp+=2;
                // Every looked-up bigram must match, so one missing pair rules out every document.
                if (gram0 == null) {
                    // no such bigram...nothing matched the wildcard
                    return null;
                }
                else {
                    listList.add(new BigramCursor(this,gram0));
                    
                }
            }
            
            BigramCursor[] cursors = new BigramCursor[listList.size()];
            cursors = (BigramCursor[])listList.toArray(cursors);
            
            // sort the cursors
            ArrayUtil.sort(cursors);
            
            // create the array
            docList = new int[cursors[0].count];
            
            // populate with the first bigram to build (matches all
            //  variations of the wildcards)
            int doc = 0;
            
            // The first cursor after sorting seeds the result. Later cursors can only mark entries
            // as -1 and never add new ones.
            BigramEntry firstgram = cursors[0];
            
            // Postings are gaps between doc ids. Gaps 3, 2, 5 give docs 3, 5, 10.
            for (int i=0; i<docList.length; i++) {
                doc += firstgram.postings.readVInt();
                docList[i] = doc;
            }
            
            // filter based on any orthogonal bigrams after
            for(int i=1; i<cursors.length; i++) {
                // Each filter pass reads that cursor's postings forward once, so docList must stay
                // in ascending order.
                filterDocs(docList,cursors[i]);
            }
            
            return docList;
        }
        else {
            // A term made only of wildcards, such as "*?", has nothing to look up.
            if (literalCount==0) {
                // no literal characters to match
                return null;
            }
            else {
                // match based on the single characters
                HashSet result = null;
                BigramEntry[] grams;
                BigramEntry gram;
                int doc;
                
                // For each literal character, take the union of the docs of every bigram that
                // contains it. Then intersect these unions across the characters.
                for(int s=0; s<literalCount; s++) {
                    grams = this.findBigramsWith(literalChars[s]);
                    if (grams == null) {
                        // character not in the table...no matches
                        return null;
                    }
                    
                    HashSet next = new HashSet();
                    
                    for(int i=0; i<grams.length; i++) {
                        doc = 0;
                        gram = new BigramCursor(this,grams[i]);
                        for(int j=0; j<gram.count; j++) {
                            doc += gram.postings.readVInt();
                            next.add(new Integer(doc));
                        }
                    }
                    // The first character's set becomes the result, and each later set narrows it
                    // with retainAll.
                    if (s==0) result = next;
                    else result.retainAll(next);
                }
                
                int[] docs = new int[result.size()];
                // extract the resulting values
                int g = 0;
                for(Iterator i=result.iterator(); i.hasNext(); ) {
                    docs[g++] = ((Integer)i.next()).intValue();
                }
                // Set order is arbitrary, so sort the ids. Unlike the bigram path, this array has
                // no -1 entries.
                Arrays.sort(docs);
                
                return docs;
            }
        }
        
    }
    
    
    /**
     * Get an array of all bigrams that contain the given character
     */
    public BigramEntry[] findBigramsWith(char c){
        ArrayList result = new ArrayList();
        
        BigramEntry gram;

        // Linear scan over all bigrams, because the sort order does not help when the character
        // may be on either side.
        for(int p=0, i=0; i<this.bigramCount; i++, p+=2) {
            char first = this.bigramChars[p];
            char second = this.bigramChars[p+1];

            if (c == first|| c == second) {
                gram = new BigramEntry(first,second,bigramDocCounts[i],BitBuffer.copyOf(this.bigramPostings[i]));
                result.add(gram);
            }
        }
        
        // Returns null rather than an empty array, and callers test for null.
        if (result.size()==0) return null;
        else return (BigramEntry[])result.toArray(
                new BigramEntry[result.size()]);
        
    }
    
    /**
     * Merges the bigram tables of several partitions into one table written at the current file
     * position. The layout is an int bigram count, then for each bigram an int doc count followed
     * by its delta-encoded postings, then the bigram characters. The constructor and skipTable
     * read this same layout.
     */
    protected static void writeMergedPostings(BigramTable[] tables, int[][] docmaps, int[] partSizes, RandomAccessFile out) throws IOException
    {
        
        // create an array of cumulative sizes
        int[] partSums = new int[docmaps.length];
        // partSums[i] is the total size of the parts before i. Sizes 10, 20, 5 give 0, 10, 30.
        // With no partSizes every base stays 0.
        if (partSizes != null) {
            partSums[0] = 0;
            for (int i=1; i<partSizes.length; i++) {
                partSums[i] = partSums[i-1] + partSizes[i-1];
            }
        }
        
        // Create an array (for adding to the end of the file) to hold the
        // bigrams
        int listSize = 512;
        // Starts with room for 256 bigrams and doubles when full.
        char[] bigramList = new char[listSize];
        int bigramSize = 0;
        int bigramCount = 0;
        
        // Create a quick lookup for priority queue to find which table
        // has the lowest id next.
        PriorityQueue queue = new TopKQueue();
        // Tables that are null or have no bigram characters contribute nothing.
        for (int i=0; i<tables.length; i++) {
            if (tables[i] != null && tables[i].bigramCount > 0) {
                queue.push(new MergeSource(tables[i],i,docmaps[i],partSums[i]));
            }
        }
        
        BitBuffer nextBits = new BitBuffer();
        int[] docWork = new int[128];
        
        // Merging..loop through all bigrams of all tables to merge the entries
        long origPos = out.getFilePointer();
        // Placeholder only. The real count is known after merging, when empty bigrams have been
        // dropped, and it is patched in at the end.
        out.writeInt(bigramCount);
        
        while(!queue.isEmpty()){
            
            // Relies on the queue returning sources in bigram order, so that every source holding
            // the same pair comes out one after another.
            MergeSource top = (MergeSource)queue.peek();
            char ch1 = top.firstChar;
            char ch2 = top.secondChar;
            
            // grow the bigram character list if needed
            if ((bigramSize+2) >= bigramList.length) {
                int resizeAmt = Math.max(bigramSize*2,bigramList.length*2);
                bigramList = ArrayUtil.resizeChars(bigramList,resizeAmt);
            }
            
            //put the next bigram chars into the array
            bigramList[bigramSize++] = ch1;
            bigramList[bigramSize++] = ch2;
            bigramCount++;
            
            // reset the work array
            int extent = 0;
            int dCount;
            
            MergeSource next = (MergeSource)queue.peek();
            int workCount = 0;
            
            // Keep reading while we are reading the same bigram
            while(next != null &&
                    (next.firstChar == ch1
                    && next.secondChar == ch2)) {
                
                MergeSource ent = (MergeSource)queue.pop();
                
                // increase postings capacity
                extent += ent.docCount;
                
                // increase doc work buffer if needed
                if (extent >= docWork.length) {
                    // extent counts every doc popped for this bigram, and that is never less than
                    // the entries stored. Growing on extent keeps docWork large enough.
                    docWork = ArrayUtil.resizeInts(docWork,Math.max(extent*2,docWork.length*2));
                    
                }
                
                // read all docID values, fixup document IDs and append
                // to doc work buffer
                int doc = 0;
                for (int t=0; t<ent.docCount; t++) {
                    // read next, remap and make absolute
                    doc += ent.postings.readVInt();
                    // Without a docMap the ids pass through unchanged. A mapped value of 0 or less
                    // drops the document.
                    int mapped = (ent.docMap == null) ? doc : ent.docMap[doc];
                    
                    if (mapped > 0) {
                        // workCount counts the doc ids held in docWork. docBase shifts each
                        // part into the merged numbering.
                        docWork[workCount++] = mapped + ent.docBase;
                    }
                }
                
                // read next entry from the table read
                if (ent.advance()) {
                    // A source whose bigrams are used up is not pushed back and leaves the queue.
                    queue.push(ent);
                }
                
                next = (MergeSource)queue.peek();
            }
            
            // Every doc was dropped. Removing the pair keeps the chars in step with the records
            // already written.
            if (workCount == 0) {
                // no entries...drop this bigram
                bigramSize -= 2;
                bigramCount--;
            }
            else {
                // there was something to write, write it
                // first sort
                Arrays.sort(docWork,0,workCount);
                
                dCount = 0;
                
                // write the delta encoded unique doc list
                nextBits.clear(); //reset BitBuffer;
                // The sort above matters because parts with different bases interleave, and gaps
                // must be non-negative.
                int last_doc = 0;
                for (int d=0; d<workCount; d++) {
                    // write out the values
                    int cur = docWork[d];
                    // Repeated ids are written once, and dCount counts only unique ids. For 4, 4,
                    // 9 the gaps 4 and 5 are written and dCount is 2. cur is always above 0, so
                    // the first id is never skipped.
                    if (cur != last_doc) {
                        nextBits.writeVInt(cur - last_doc);
                        dCount++;
                    }
                    last_doc = cur;
                }
                // The count comes before the bits. The constructor reads it into bigramDocCounts, and
                // skipTable passes over it.
                out.writeInt(dCount);
                nextBits.writeTo(out);
                
            }
        }
        
        // count is now known - write the rest of the data
        
        // write the entire char array to out, rewrite the number of
        // bigrams
        BitBuffer outBits = new BitBuffer();
        outBits.writeChars(bigramList,0,bigramSize);
        outBits.writeTo(out);
        
        long endPos = out.getFilePointer();
        // Go back to patch the real bigram count, then return to the end so later writes follow
        // this table.
        out.seek(origPos);
        out.writeInt(bigramCount);
        out.seek(endPos);
    }

    /**
     * Match a term, optionally padded with a null character at the start
     * and/or the end.
     * @param term char array containing term to match.  Letter case is ignored.
     * @return array of document IDs for matching terms (entries removed by
     *     filtering are -1), or null if nothing can match
     */
    protected int[] matchTerm(char[] term, boolean prePad, boolean postPad) {
                
        if (term.length == 0) return null;
        
        ArrayList listList = new ArrayList();
        
        char ch1 = 0;
        char ch2 = 0;
        
        // loop across the characters in the term, find the bigrams
        for (int p=-1; p<term.length; p++) {
            boolean needit = false;
            
            // prePad anchors the term at the start by pairing 0 with the first character.
            if (p==-1 && prePad){
                // front padding..pair with null
                ch1 = 0;
                ch2 = CaseFoldingTables.foldTable[term[0]];
                needit = true;
            }
            
            if (p >= 0)
                ch1 = CaseFoldingTables.foldTable[term[p]];
            
            
            // postPad anchors the term at the end by pairing the last character with 0.
            if (p == term.length-1 && postPad){
                // end padding, pair with null
                ch2 = 0;
                needit = true;
            }
            else if (p >= 0 && p < term.length-1){
                ch2 = CaseFoldingTables.foldTable[term[p+1]];
                needit = true;
            }
            
            if (needit) {
                // found both chars
                BigramEntry gram = this.findBigram(ch1,ch2);
                if (gram == null) {
                    // no such bigram...nothing matched the prefix
                    return null;
                }
                else {
                    listList.add(new BigramCursor(this,gram));
                }
            }
        }
        
        int[] docList;
        // No pairs means a one-character term with no padding. That case falls through to a
        // single-character lookup.
        if (listList.size()>0) {
            BigramCursor[] cursors = new BigramCursor[listList.size()];
            cursors = (BigramCursor[])listList.toArray(cursors);
            
            // sort the cursors
            ArrayUtil.sort(cursors);
            
            // create the array
            docList = new int[cursors[0].count];
            
            // populate with the first bigram to build
            int doc = 0;
            
            BigramEntry firstgram = cursors[0];
            
            for (int i=0; i<docList.length; i++) {
                doc += firstgram.postings.readVInt();
                docList[i] = doc;
            }
            
            // filter based on any orthogonal bigrams after
            for(int i=1; i<cursors.length; i++) {
                filterDocs(docList,cursors[i]);
            }
            
            return docList;
        }
        else {
            // no bigrams, match based on the one character
            BigramEntry[] grams = this.findBigramsWith(
                    CaseFoldingTables.foldTable[term[0]]);
            
            if (grams == null) {
                // character not in the table...no matches
                return null;
            }
            
            // Union of the docs of every bigram that contains the character.
            HashSet result = new HashSet();
            
            
            for(int i=0; i<grams.length; i++) {
                int doc = 0;
                BigramEntry gram = grams[i];
                
                for(int j=0; j<gram.count; j++) {
                    doc += gram.postings.readVInt();
                    result.add(new Integer(doc));
                }
            }
            
            int[] array = new int[result.size()];
            // extract the resulting values
            int g = 0;
            for(Iterator i=result.iterator(); i.hasNext(); ) {
                array[g++] = ((Integer)i.next()).intValue();
            }
            Arrays.sort(array);
            
            return array;
        }
        
    }
    
    /**
     * With no part sizes, every part keeps document base 0.
     */
    protected static void writePostings(BigramTable[] tables, int[][] docmaps, RandomAccessFile out) throws IOException {
        writeMergedPostings(tables,docmaps,null,out);
    }
    
   
    /**
     * Get a bigram with the given character pair.
     * If no bigram for the given pair exists, null is returned instead.
     * Use the .count to determine how many postings there are for a bigram entry.
     */
    public BigramEntry findBigram(char g1, char g2) {
        // Binary search over the pairs. It needs bigramChars sorted by first char and then second
        // char.
        int low = 0;
        int high = this.bigramCount - 1;
        
        int mid = 0;
        
        while (high >= low) {
            mid = (low + high) / 2;
            char first = this.bigramChars[2*mid];
            char second = this.bigramChars[2*mid+1];
            
            // Chars are unsigned, so int subtraction gives the sign of the comparison.
            int cmp = g1 - first;
            if (cmp == 0) cmp = g2 - second;
            
            if (cmp < 0)
                high = mid - 1;
            else if (cmp > 0)
                low = mid + 1;
            else {
                // create a copy
                return new BigramEntry(first,second,bigramDocCounts[mid],BitBuffer.copyOf(this.bigramPostings[mid]));
            }
        }
        
        return null;
    }
    
    /**
     * Mark with -1 every document in the sorted list that does not appear
     * in the cursor's postings.  The int array is passed in and modified.
     */
    protected void filterDocs(int[] src, BigramCursor cursor) {
        // cursorDoc is the cursor's current doc, rebuilt from gaps. Both lists ascend, so a single
        // forward walk is enough.
        int cursorDoc = 0;
        int readCount = 0;
        for (int p=0; p<src.length; p++) {
            
            if (src[p] != -1) {
                // Read forward until the cursor reaches or passes this document.
                while (cursorDoc < src[p] && readCount < cursor.count) {
                    cursorDoc += cursor.postings.readVInt();
                    readCount++;
                }
                
                // Only an exact match keeps the entry. Entries already set to -1 are passed over.
                if (cursorDoc != src[p])
                    // Remove original from list
                    src[p] = -1;
            }
        }
    }
    
    /**
     * Skip over a bigram table in the input stream
     */
    public static void skipTable(DataInput in) throws IOException {
 
        // Reads the same layout that writeMergedPostings writes, without keeping anything.
        int bigramCount = in.readInt();
               
        for(int i=0; i<bigramCount; i++) {
            // skip over the bigram data
            in.readInt();
            BitBuffer.skipStream(in);
        }
        BitBuffer.skipStream(in);
    }
    
    /**
     * Read a bigram table from the input stream
     */
    public BigramTable(DataInput in) throws IOException {
        
        // read in the bigrams
        this.bigramCount = in.readInt();
        this.bigramPostings = new BitBuffer[this.bigramCount];
        this.bigramDocCounts = new int[bigramCount];
        
        Logger.debug("DBGT",10,"Reading: "+bigramCount+" bigrams");
        
        int bits = 0;
        for(int i=0; i<bigramCount; i++) {
            // Holds the int written before each postings stream, which is the unique doc count.
            this.bigramDocCounts[i] = in.readInt();
            
            this.bigramPostings[i] = new BitBuffer(in);
            
            bits += this.bigramPostings[i].size();
        }
        
        // read in the bigram character list
        BitBuffer bbuf = new BitBuffer(in);
        this.bigramChars = bbuf.readChars();

        // Counts 16 bits per char. The total is used only for the debug message.
        if (bigramChars != null) bits += this.bigramChars.length*16;
        
        Logger.debug("DBGT", 10,"Bigram table is " + bits + " bits ");
    }
    
           
  }
