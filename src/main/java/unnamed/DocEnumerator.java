package unnamed;

import java.util.Arrays;

/**
* This class represents an iterator that returns each document
* in a posting list.  It will return the documents in sorted order.
*/

public class DocEnumerator implements TermPostings {
    protected int bufferOffset;
    protected BitBuffer postings;
    protected int docId;
    protected boolean atEnd;
    protected float[] weights;
    protected float score;
    protected int[] fieldCounts;
    private final Index index;
    protected int docBase;
    protected boolean decoded;
    protected BitBuffer deletedDocs;
    protected int freq;
    protected int lastIndex;
    protected int tupleCount;
    protected Scorer scorer;

   
    /**
     * Create an enumerator over a copy of the given postings data.
     */
    
    public DocEnumerator(Index ix, Scorer scorer, BitBuffer data,
                        float[] weights){

        this.index = ix;
        this.scorer = scorer;
        postings = BitBuffer.copyOf(data);
        this.deletedDocs = ix.partition.copyDeletions();
        
        this.weights = weights;
        // skipBase is the offset of the first entry, and docId 0 comes before the first read.
        this.bufferOffset = ix.skipBase;
        atEnd = false;
        docId = 0;
        lastIndex = -1;

        this.fieldCounts = ix.partition.newInts(null);
    }
    
    public void reset(){
        postings.rewind();
        postings.seek(index.skipBase);
        this.bufferOffset = index.skipBase;
        atEnd = false;
        docId = 0;
    }
    
    public int getDocId(){ return docId; }
    
    public boolean nextDoc() {
        return readNext(-1);
    }
    
    public int getFreq(){ return freq; }

    public int[] getPositions() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("DocEntry has no position data");
    }
    
    protected void decodePositionCounts() {
        for(int i=0; i<this.fieldCounts.length; i++) fieldCounts[i] = 0;
        int total = 0;
        // The stored count is the number of tuples plus one.
        int tuples = this.tupleCount = this.postings.readInt() -1;
   

        for(int r=0; r<tuples; r++) {
            int field = postings.readCount();
            int occurrences = postings.readInt();
            total += (fieldCounts[field] = occurrences);
        }
        // Slot 0 holds the total of all fields, replacing any per-field value there.
        this.fieldCounts[0] = total; // total is always first
        decoded = true;
    }

    public int getTupleCount(){
        return tupleCount;
    }
    
    public int[][] getFieldOffsets() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("DocEntry has no field start/end data");
    }
    
    public int[] getFieldCounts(){
        if (!decoded) decodePositionCounts();
        return this.fieldCounts;
    }
    
    /**
     * Move to the requested document.
     * Returns false if rec is past the last docID or is not in the list.
     * @param rec Docid requested.
     * Repeatedly calls readNext() until the requested doc is reached.
     */
    public boolean advanceTo(int rec) {
        
        // Past the list's last doc nothing can match, so the enumerator is marked as ended.
        if (rec > this.index.lastDoc) {
            atEnd = true;
            return false;
        }
        
        // do this independent of the current state
        if (this.deletedDocs != null && this.deletedDocs.contains(rec)) {
            // A deleted doc is reported as absent, and the position does not move.
            return false;
        }
        
        // "seek" logic
        if (rec == this.docId) {
            // no movement
            return true;
        }
        else atEnd = false;
        
        if (this.index.skipCount == 0) {
            this.bufferOffset = this.index.skipBase;
            this.docId = 0;
            readNext(-1);
        }
        else {
            // An exact hit gives that skip point. Otherwise -(insertion point)-2 is the last skip
            // point below rec. For skipDocs [0,10,20] and rec 15, the search returns -3, which
            // gives 1.
            int skipIndex = Arrays.binarySearch(this.index.skipDocs, rec);
            if (skipIndex < 0) skipIndex = -skipIndex-2;
            
            // moving on from one skip block to the next?
            
            if (skipIndex != this.lastIndex || (rec < this.docId)) {
                // positioned at wrong index...must reset
                if (skipIndex == 0) this.docId = 0;
                // A jump is needed when the block changes or when moving backward.
                this.bufferOffset = this.index.skipOffsets[skipIndex];
                // Passing the skip doc sets docId absolutely. For block 0 that doc is 0, so the
                // reset above applies instead.
                readNext(this.index.skipDocs[skipIndex]);
                this.lastIndex = skipIndex;
            }
        }
        
        // Read forward until reaching or passing rec. Landing past it means rec is not in the
        // list.
        do {
            if (this.docId >= rec) return (this.docId == rec);
        } while(readNext(-1));
        
        return false;
    }
    
    protected boolean readNext(int newDocId){
        // If we have reached the end of this list, don't read any more
        if (atEnd) return false;
        do {
            // If we have reached the end of this list, don't read any more
            if (atEnd) return false;
            
            postings.seek(this.bufferOffset);
            decoded = false;
            
            this.docId += postings.readVInt();
            
            // An absolute doc from a skip point replaces the total of the gaps once, then is
            // cleared.
            if (newDocId > 0) {this.docId = newDocId;newDocId = -1;}
            
            freq = postings.readCount();
            // The last doc is still returned, and the next call reports the end.
            if (this.docId == index.lastDoc) {
                atEnd = true;
            }
            // offset of the next entry
            this.bufferOffset = postings.readVInt() + postings.getPosition();
        }
        // until this isn't deleted
        while (this.deletedDocs != null && this.deletedDocs.contains(this.docId));
        
        // With weights, each field in which the term occurs multiplies the score. Slot 0 is the
        // total, so weights[0] applies whenever the term occurs at all.
        if (weights==null) {
            // Just use a basic score of the frequency
            score = freq;
        } else {
            decodePositionCounts();
            
            if (this.scorer!=null)
                score = this.scorer.score(this.docId, freq);
            else score = freq;
            
            // multiply by the weight of each field where the term occurs
            for(int i=0; i<this.fieldCounts.length; i++) {
                if (this.fieldCounts[i] > 0) score *= weights[i];
            }
        }
        return true;
    }
    
    public float getScore(){
        return score;
    }
    
    public FieldInfo getPartition(){
        return this.index.partition;
    }

    
  }
