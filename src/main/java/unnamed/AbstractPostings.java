package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* Base class for posting lists kept in a bit buffer.
*
* The stored form begins with a header:
*
* docct       - number of docs represented in the list (v-encoded)
* lastdoc     - the last doc of the list (v-encoded)
* skipct      - number of skip points plus one
* skip table  - doc and offset deltas for each skip point (v-encoded)
*
* followed by the entries, each starting with a doc delta. The skip base, added to every skip
* offset, is not stored: it is the read position where the entries start.
*/
public abstract class AbstractPostings implements Postings {
   
    static protected Logger log = Logger.getInstance();

    static protected String tag = "BDE";
        
    protected int lastDoc;
    
    protected int lastSkipIndex = 0;
    
    protected int docsRead = 0; // count read or written
    
    /**
     * The partition this belongs to
     */
    protected FieldInfo partition;
    
    /**
     * The buffer holding the entire posting list.
     */
    protected BitBuffer buffer;

    
    protected int bufferBase;
    
    /**
     * The number of skip points
     */
    protected int skipCount;
    
    /**
     * The doc ids for each skip point
     */
    protected int[] skipDocs;
    
    /** the base offset of the skip points */
    protected int skipBase;
    
    /**
     * The offsets into the buffer for the skip points.
     */
    protected int[] skipOffsets;
    
    protected int pendingCount = 0;
    
    protected BitBuffer skipBuffer;
    
    protected int entryCount = 0;
    
    
    public abstract void addEntry(int docID, int field, int position);
    
    public abstract int encodeChunk(int lastDoc, int docID, int start, int end, int pendingCount, int entryCount);
    
    /**
     * The doc and offset arrays grow together so that their indexes stay in step.
     */
    protected void addSkip(int docID, int offset) {
        // Add an entry to the skip table
        if ((skipCount+1) > skipOffsets.length) {
            int newsz = skipOffsets.length * 2;
            this.skipOffsets = ArrayUtil.resizeInts(skipOffsets,newsz);
            skipDocs = ArrayUtil.resizeInts(skipDocs,newsz);
        }
        skipDocs[skipCount] = docID;
        skipOffsets[skipCount] = offset;
        skipCount++;
    }
    
    /**
     * Prefix the buffer with the doc count, last doc and skip table.
     */
    public void compact() {
        // Header layout: doc count, last doc, skip count plus one, then a gap pair per skip point.
        // Skip docs 10 and 25 at offsets 100 and 260 are written as (10,100) and (15,160).
        BitBuffer fixbuff = new BitBuffer(buffer.size());
        fixbuff.writeVInt(docsRead);
        fixbuff.writeVInt(lastDoc);
        // Stored plus one, and readSkipTable subtracts the one.
        fixbuff.writeCount(skipCount+1);
        int lastSkipDoc = 0;
        int lastOffset = 0;
        
        for(int i=0; i<skipCount; i++) {
            fixbuff.writeVInt(skipDocs[i]-lastSkipDoc);
            fixbuff.writeVInt(skipOffsets[i]-lastOffset);
            lastSkipDoc = skipDocs[i];
            lastOffset = skipOffsets[i];
        }
        fixbuff.append(this.buffer);
        this.buffer = fixbuff;
    }
    
    public void initFrom(FieldInfo info, DataInput in) throws IOException {
        this.partition = info;
        readEntry(in);
    }
    
    /**
     * Read the posting list from the input stream and decode its skip table.
     * Any I/O error is logged and rethrown.
     */
    public void readEntry(DataInput in) throws IOException {
        try {
            buffer.readFrom(in);
            readSkipTable(this.buffer);
        }
        catch (IOException e) {
            log.warn(tag,1,"Cannot read postings file entry:\n "+e);
            // re-throw so higher levels don't think this is complete
            throw e;
        }
    }
    
    public void readSkipTable(BitBuffer buff){
        docsRead = buff.readVInt();
        this.lastDoc = buff.readVInt();
        
        this.skipCount = buff.readCount()-1;
        if (this.skipCount > 0) {
            // Slot 0 stays at doc 0 with offset skipBase, which is the start of the list.
            // DocEnumerator's binary search relies on this slot.
            this.skipDocs = new int[skipCount+1];
            // create the skip values arrays
            this.skipOffsets = new int[skipCount+1];
            int docmark = 0;
            int offmark = 0;
            for(int i=1; i<=skipCount; i++) {
                docmark += buff.readVInt();
                offmark += buff.readVInt();
                skipDocs[i] = docmark;
                skipOffsets[i] = offmark;
            }
            
            skipBase = buff.getPosition();
            
            // fixup the offsets
            for(int i=0; i<=skipCount; i++) {
                // Stored offsets are relative. Adding skipBase makes them positions in the buffer.
                skipOffsets[i] += skipBase;
            }
        }
        else {
            // With no skip points the arrays keep their old contents, and only skipBase, the start
            // of the entries, is set.
            skipBase = buff.getPosition();
        }
    }
    
    /**
     * Write the serialized form of this posting list. The write will start at
     * the current position of the output.
     */
    public void writeTo(DataOutput out) throws IOException {
        try {
            buffer.writeTo(out);
        } catch (IOException e) {
            log.warn(tag, 1, "Cannot write postings file entry");
            throw e;
        }
    }
    
    public int getDocCount() {
        return docsRead;
    }
    
    /**
     * Append a posting list to another
     */
    public void appendFrom(Postings source, int docBase, int[] docMap) {
        // convert the source to this type
        AbstractPostings other = (AbstractPostings)source;
        
        int docId = 0;
        int freq;
        
        // Each source entry is a doc gap, a count, a length, and then that much data.
        for(int i=0, sourceDoc = 0; i<other.docsRead; i++) {
            sourceDoc += other.buffer.readVInt();
            
            int newDocId;
            if (docMap != null) {
                newDocId = docMap[sourceDoc];
                // A negative map value means a deleted doc. Its count, length and data are still
                // read so the source stays aligned.
                if (newDocId < 0) {
                    // deleted however, must process to skip along the buffer
                    freq = other.buffer.readCount();
                    int length = other.buffer.readVInt();
                    
                    other.buffer.skip(length);
                    
                    continue;
                }
            }
            else newDocId = sourceDoc;
            
            // Doc ids are 1-based, so docBase is combined with minus one. Base 101 and doc 3 give
            // 103.
            docId = newDocId + docBase - 1; // next doc
            // A skip point is added before docs 11, 21, 31, and so on.
            if (docsRead > 0 && (docsRead % 10) == 0){
                // need a skip point
                addSkip(docId,buffer.size());
            }
            docsRead++;
            
            buffer.writeVInt(docId-lastDoc);//lastDoc starts with 0, not 1.
            
            freq = other.buffer.readCount();
            buffer.writeCount(freq);
            
            // copy the length and the data that follows it
            int length = other.buffer.readVInt();
            buffer.writeVInt(length);
            buffer.copyFrom(other.buffer,length);
            lastDoc = docId;
        }
        
    }

    
    /**
     * Append a posting list to another posting list.  The docbase is added as
     * an offset that is given to all doc values in the buffer being added.
     * This is used to make postings for different sets of documents into one
     * consistent unit.
     */
    public Postings concatenate(Postings source, int docBase) {
        // convert the source to this type
        AbstractPostings bd = (AbstractPostings)source;
     
        // get the current buffer size to map skip points of source to
        int bufferMark = this.buffer.size();
        
        // read in the entry header from the incoming block
        int sourceStart= bd.buffer.getPosition();
        // The source header holds its start, first doc and the end of its gap. The first doc is
        // moved into this list's numbering.
        int firstDoc = bd.buffer.readVInt() + docBase - 1;
        int sourceAfterGap = bd.buffer.getPosition();
        int sourceGapBits = sourceAfterGap - sourceStart; // relative offset
        
        // The first gap is rewritten against this list's last doc. The size difference is folded
        // into the skip offsets copied below.
        int gapBitsChange = this.buffer.writeVInt(firstDoc-this.lastDoc) - sourceGapBits;
        
        this.buffer.append(bd.buffer);
        
        this.lastDoc = bd.lastDoc + docBase - 1;
        
        // A skip point at the join is needed only if this list already holds docs.
        if (docsRead > 0){
            // need a skip point
            addSkip(firstDoc,bufferMark);
        }
        docsRead += bd.docsRead;
        
        if (bd.skipCount > 0){
            // copy the skip points
            this.skipOffsets = ArrayUtil.resizeInts(this.skipOffsets,this.skipOffsets.length+bd.skipCount+1);
            this.skipDocs = ArrayUtil.resizeInts(this.skipDocs,this.skipDocs.length+bd.skipCount+1);
            for(int i=1,ss=bd.skipCount; i<=ss; i++) {
                this.skipDocs[skipCount] = bd.skipDocs[i]+docBase-1;
                // Source offsets are made relative by removing its skipBase, then placed at the
                // join in this buffer.
                this.skipOffsets[skipCount++] = bd.skipOffsets[i] - bd.skipBase + bufferMark + gapBitsChange;
            }
        }
        return this;
    }
    
    public abstract TermPostings createEnumerator(Scorer scorer, float[] weights);
    
    
    public int byteSize(){
        return buffer.byteLength();
    }
    
    public AbstractPostings(){
        this.lastDoc = 0;
        skipDocs = new int[2];
        skipOffsets = new int[2];
        skipCount = 0;
        buffer = new BitBuffer(256);
        skipBuffer = new BitBuffer(64);
        bufferBase = 0;
        
    }
    
    public abstract TermPostings createPositionEnumerator(Scorer scorer,
        int[] fields, float[] weights);
    
    public FieldInfo getPartition(){
        return partition;
    }
    
    public abstract void copyInto(Postings target, int docbase, int[] docmap);
    
    /**
     * The given buffer is kept, not copied, and reading the header moves its position to the first
     * entry.
     */
    public void initWith(FieldInfo info, BitBuffer postings){
        this.partition = info;
        this.buffer = postings;
        // the postings include the header/skiptable - must read/init it
        this.readSkipTable(this.buffer);

    }
    
  }
