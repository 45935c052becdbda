package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
* This class merges a series of partitions and updates the partition list.
*
* 1) The partitions are merged into a new partition.
* 2) When the merge completes, the active lock is taken to add the new
*    partition and mark the old partitions as deleted.
*/
public class PartitionMerger implements Runnable {
    
    /**
     * Create the partition merger
     */
    public PartitionMerger(Document ix, List toMerge) {
        
        this.index = ix;
        // The thread that builds the merger owns the merge lock. run() trades the lock to
        // whichever thread runs the merge.
        this.owner = Thread.currentThread();
        this.mergeResult = -1;
        
        // load the partitions given by id
        this.partitions = ArrayUtil.copyList(toMerge);
        
        ArrayList work = new ArrayList();
        for(Iterator i=this.partitions.iterator(); i.hasNext(); ) {
            Object nxt = i.next();
            // Items may be partition ids, which are opened here, or partitions that are already
            // open. Anything else is ignored.
            if (nxt instanceof Integer) {
                // add the partition
                try {
                    // A partition that cannot be opened is logged and left out of the merge.
                    work.add(new FieldInfo((Integer)nxt,ix,ix.directory));
                }
                catch (IOException e) {
                    Logger.warn(Document.logTag,1,
                                "Error loading partition: "+nxt);
                    // just ignore this
                }
            }
            else if (nxt instanceof FieldInfo){
                work.add(nxt);
            }
        }
        
        // push the partitions
        this.partitions = work;
        
        // Sorted order sets both the merge order and the document base of each partition below.
        Collections.sort(partitions);
        
        // Snapshot taken at construction, one per partition, and compared in run() with what each
        // partition holds then.
        this.deletionSnapshots = new BitBuffer[partitions.size()];
        for(int i=0; i<partitions.size(); i++) {
            FieldInfo pi = (FieldInfo)partitions.get(i);
            this.deletionSnapshots[i] = pi.copyDeletions();
        }
    }
    
    public void mergeNow() {
        // merge in the same thread as the caller
        run();
    }
    
    public void run() {
        BitBuffer deletions = null;
        
        // "steal" the lock from the parent
        try {
            // If the trade fails, the failure is logged and the merge still goes ahead.
            index.mergeLock.trade(owner,Thread.currentThread());
        }
        catch (LockException e) {
            Logger.warn(Document.logTag,1,"Failed to trade merge lock");
            this.index.merger = null;
        }
        
        FieldInfo pi;
        
        try{
            // Above 0 is the id of the new partition. -1 means failure. -2 means the old
            // partitions are retired with no new one.
            mergeResult = index.mergePartitions(partitions,false,false);
        }
        catch(Exception e) {
            Logger.error(Document.logTag,1,"Exception during merge",e);
            mergeResult = -1;
        }
        try {
            FieldInfo newPartition = null;
            
            // lock the active file
            index.acquireActive();
            
            // The active lock is held from here on, and every exit path below releases it.
            if (mergeResult > 0) {
                // open the merged partition and mark deleted in it the documents deleted in the
                // old partitions
                int docbase = 0;
                
                try {
                    // open the new partition
                    newPartition = new FieldInfo(mergeResult,this.index,index.directory);
                }
                catch (IOException e) {
                    // Both locks are released before giving up, because this path returns early.
                    Logger.warn(Document.logTag,1,"Error opening partition "+mergeResult+" for addition to active list");
                    // release the locks and give up
                    index.merger = null;
                    index.activeLock.release();
                    index.mergeLock.release();
                    return;
                }
                
                // remap doc ids for elements in the partition deletion maps
                for (int i=0; i<partitions.size(); i++) {
                    
                    int[] docmap = null;
                    
                    // docbase is the running offset of this partition's documents in the merged
                    // numbering.
                    pi = (FieldInfo)partitions.get(i);
                    deletions = pi.deletions(true).getBuffer();
                    
                    if (deletionSnapshots[i] == null && deletions == null) {
                        // no items in deleted partitions or source
                        docbase += pi.docCount;
                    }
                    else {
                        
                        // With no snapshot, the current deletions are used without a docmap.
                        if (deletionSnapshots[i] == null) {
                            deletions = BitBuffer.copyOf(deletions);
                            docmap = null;
                        }
                        else {
                            // With a snapshot, docs are remapped through docmap, and deletions read
                            // now are appended after it.
                            docmap = pi.snapshotDocMap(deletionSnapshots[i]);
                            deletionSnapshots[i].appendRest(deletions);
                            deletions = deletionSnapshots[i];
                        }
                        
                        // mark each flagged document deleted in the new partition
                        int docval = 1;
                        // skip over initial bit
                        deletions.readFlag();
                        
                        // The leading flag was skipped, so doc values start at 1. Each set flag
                        // marks that document deleted in the new partition.
                        while (deletions.size() > 0) {
                            if (deletions.readFlag()) {
                                if (docmap==null)
                                    newPartition.markDeleted(docbase+docval);
                                else newPartition.markDeleted(docbase+docmap[docval]);
                            }
                            docval++;
                        }
                        
                        // With a docmap, docmap[0] is taken as the number of documents this
                        // partition contributes.
                        if (docmap==null)
                            docbase += pi.docCount;
                        else
                            docbase += docmap[0];
                    }
                }//for
                
                newPartition.writeDeletions();
                
            }
            else {
                newPartition = null;
                
                if (mergeResult == -1){
                    Logger.warn(Document.logTag,1,"Error merging partitions: "+this.partitions);
                }
            }
            
            
            // Result -2 retires the old partitions even though no new partition was opened.
            if (newPartition != null || mergeResult == -2) {
                // only do this if we have a new partition or the merge result is -2
                synchronized(index.deletedPartitionIds) {
                    for (Iterator i=this.partitions.iterator(); i.hasNext();) {
                        index.deletedPartitionIds.add(new Integer( ((FieldInfo)i.next()).partitionId));
                    }
                }
                
                synchronized(this.index.partitions) {
                    // mark the index as changed
                    index.markChanged(true);
                    
                    // re-write the new, updated list
                    if (newPartition != null) {
                        index.partitions.add(newPartition);
                    }
                    
                    // The list is saved while it is synchronized, so the saved file matches the
                    // in-memory list.
                    index.savePartitions(index.partitions);
                    
                }
            }
            
            index.activeLock.release();
        }
        catch (IOException e) {
            // Both locks are released here, because this path returns before the release at the
            // end.
            Logger.error(Document.logTag,1,"I/O Error after merge.",e);
            // clear the merger reference
            index.merger = null;
            try {
                index.activeLock.release();
                index.mergeLock.release();
            }
            catch (LockException e2) {
                Logger.error(Document.logTag,1,
                            "Error unlocking after error after merge: "+index.activeLock,e2);
            }
            return;
        } 
        catch (LockException e) {
            index.merger = null;
            Logger.error(Document.logTag,1,
                        "Error locking active file after merge: "+index.activeLock,e);
            try {
                index.mergeLock.release();
            }
            catch (LockException e2) {
                Logger.error(Document.logTag,1,"Error releasing merge lock after error after merge.",e2);
            }
            return;
        }
        catch (Exception e) {
            // Other failures release the active lock, then fall through to clearing the merger and
            // releasing the merge lock.
            Logger.error(Document.logTag,1,"Exception after merge",e);
            index.release(index.activeLock);
        }
        // clear the merger reference
        index.merger = null;
        
        try {
            index.mergeLock.release();
        }
        catch (LockException e) {
            Logger.warn(Document.logTag,1,"Error releasing merge lock after merge");
        }
    }
    
    protected List partitions;
    
    protected int mergeResult;
    
    protected Thread owner;
    
    private final Document index;
    
    protected BitBuffer[] deletionSnapshots;
    
  }
