package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The manager of an index folder: its partitions (FieldInfo, whose files are described there),
 * the documents' keys across them, deletions, merges and the locks. The folder also holds the
 * partition list, the file "partitions":
 *
 * int  the next partition id
 * int  field count, then the name of each field id from 1 (field ids are the same in every
 *      partition, so merges copy postings unchanged)
 * int  partition count, then the id of each partition
 *
 * The locks are files in the lock folder: "<folder name>.merge.lock", held while a merge runs,
 * and "<folder name>.active.lock", held while the partition list or a deletion map changes.
 */
public class Document {
    public static String logTag = "IDX";
    public String directory;
    public IndexLock mergeLock;
    public IndexLock activeLock;
    public volatile PartitionMerger merger;
    /**
     * Ids of partitions to drop at the next savePartitions.
     */
    public List deletedPartitionIds = new ArrayList();
    public List partitions = new ArrayList();

    /** The partitions dropped from the list; searches may still read them, close() closes them */
    protected List retiredPartitions = new ArrayList();

    /** The lock folder of each index folder opened by this process */
    protected static Map lockDirs = new HashMap();

    /** The postings class, an Index */
    protected Class postingsClass;

    protected File listFile;

    /** When the partition list was last read or written */
    protected long listStamp;

    /**
     * Partition ids start at 1.
     */
    protected int nextId = 1;

    /** The field names of the index: the id of a field is its place here plus one */
    protected List fieldNames = new ArrayList();

    /** The field definitions (Config) by name, shared by all the pipelines */
    protected Map fieldDefs = new HashMap();

    /** The tokenizers of the pipelines, holding the documents not yet flushed */
    protected List tokenizers = new ArrayList();

    /**
     * Set when the list, the field names or nextId differ from those saved; close() saves only
     * then.
     */
    protected boolean changed;

    protected boolean writable;

    protected boolean longRunning;

    protected boolean asyncMerges;

    protected int mergeRate;

    protected int maxMergeSize;

    /** The thread of the last merge started on its own thread */
    protected Thread mergeThread;

    /**
     * Opens the index in indexDir, making the folder when create is set. postingsType names the
     * postings class (an Index; null = unnamed.Index); lockDir is where the lock files go (null =
     * indexDir).
     */
    public static Document open(String indexDir, String postingsType, boolean create, String lockDir) throws IOException {
        // The path is made absolute so that the lockDirs key and the lock names match between open
        // and recover, however the path is spelled.
        File dir = new File(indexDir).getAbsoluteFile();
        // A missing folder is made only when create is set; a failed mkdirs also ends here.
        if (!dir.isDirectory() && !(create && dir.mkdirs())) {
            throw new IOException("No index folder: " + indexDir);
        }
        Document ix = new Document();
        ix.directory = dir.getPath();
        try {
            ix.postingsClass = Class.forName(postingsType == null ? "unnamed.Index" : postingsType);
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown postings type: " + postingsType);
        }
        // newPostings casts each instance to Index, so any other class is refused here.
        if (!Index.class.isAssignableFrom(ix.postingsClass)) {
            throw new IOException("Not a postings type: " + postingsType);
        }
        File locks = lockDir == null ? dir : new File(lockDir).getAbsoluteFile();
        locks.mkdirs();
        synchronized (lockDirs) {
            // Kept for recover, which must find lock files placed in another folder.
            lockDirs.put(dir, locks);
        }
        ix.mergeLock = new IndexLock(new File(locks, dir.getName() + ".merge.lock"), 0);
        ix.activeLock = new IndexLock(new File(locks, dir.getName() + ".active.lock"), 10000);
        ix.listFile = new File(dir, "partitions");
        synchronized (ix.partitions) {
            ix.readPartitions();
        }
        return ix;
    }

    /**
     * Removes the lock files of an index that no thread of this process holds: those left by a
     * process that ended while holding them.
     */
    public static void recover(String indexDir) throws IOException {
        File dir = new File(indexDir).getAbsoluteFile();
        if (!dir.isDirectory()) {
            throw new IOException("No index folder: " + indexDir);
        }
        File locks;
        synchronized (lockDirs) {
            locks = (File) lockDirs.get(dir);
        }
        // The prefix "<folder name>." matches both the merge and the active lock files.
        IndexLock.removeStale(locks == null ? dir : locks, dir.getName() + ".");
    }

    /**
     * Reads the partition list; the caller holds the partitions lock.
     */
    protected void readPartitions() throws IOException {
        if (!listFile.exists()) {
            return;
        }
        // The stamp is taken before reading, so a write that lands during the read leaves the
        // stamps unequal and refresh reads the list again.
        long stamp = listFile.lastModified();
        DataInputStream in = FieldInfo.input(listFile, 0);
        try {
            // The larger value is kept, so an id already handed out here is not handed out again
            // when the file on disk lags.
            nextId = Math.max(nextId, in.readInt());
            synchronized (fieldNames) {
                for (int i = 0, n = in.readInt(); i < n; i++) {
                    String name = in.readUTF();
                    // Ids are places in fieldNames, so names already known keep their places and
                    // only new ones are appended.
                    if (i >= fieldNames.size()) {
                        fieldNames.add(name);
                    }
                }
            }
            List list = new ArrayList();
            for (int i = 0, n = in.readInt(); i < n; i++) {
                int id = in.readInt();
                // A partition that is already open is kept, with its state, rather than opened
                // again.
                FieldInfo p = partition(id);
                list.add(p != null ? p : new FieldInfo(id, this, directory));
            }
            // Partitions still listed are taken out first so that only the dropped ones are
            // retired; searches may still read those until close().
            partitions.removeAll(list);
            retiredPartitions.addAll(partitions);
            partitions.clear();
            partitions.addAll(list);
        } finally {
            in.close();
        }
        // The stamp is set only after a full read, so a failed read is tried again at the next
        // refresh.
        listStamp = stamp;
    }

    protected FieldInfo partition(int id) {
        for (Iterator i = partitions.iterator(); i.hasNext(); ) {
            FieldInfo p = (FieldInfo) i.next();
            if (p.partitionId == id) return p;
        }
        return null;
    }

    /**
     * Re-reads the partition list when another process changed it, and the deletion maps that
     * another process wrote.
     */
    public void refresh() {
        synchronized (partitions) {
            try {
                if (listFile.lastModified() != listStamp) {
                    readPartitions();
                }
            } catch (IOException e) {
                Logger.error(logTag, 1, "Cannot read the partition list of " + directory, e);
            }
            // Deletion maps are refreshed even when the list is unchanged, since deleting does not
            // rewrite the list.
            for (Iterator i = partitions.iterator(); i.hasNext(); ) {
                ((FieldInfo) i.next()).refresh();
            }
        }
    }

    /**
     * Takes the active lock, then reads the partition list on disk, which another engine may have
     * changed: partition ids, deletions and the saved list are chosen from the current one.
     */
    protected void acquireActive() throws LockException {
        // The refresh comes after the lock is taken, so the list read cannot change before
        // release.
        activeLock.acquire();
        refresh();
    }

    /**
     * The partitions, by id.
     */
    public List getPartitions() {
        synchronized (partitions) {
            List list = new ArrayList(partitions);
            // This is a sorted copy, so callers can use it without the partitions lock.
            Collections.sort(list);
            return list;
        }
    }

    /**
     * The number of documents not deleted in the partitions.
     */
    public int getNumDocs() {
        int n = 0;
        synchronized (partitions) {
            for (Iterator i = partitions.iterator(); i.hasNext(); ) {
                n += ((FieldInfo) i.next()).liveDocs();
            }
        }
        return n;
    }

    /**
     * Stores the flag; the index takes changes (flush, delete, merge, purge) either way.
     */
    public void setWritable(boolean b) {
        writable = b;
    }

    /**
     * Stores the flag; either way a flush is followed by a merge once mergeRate partitions can
     * be merged.
     */
    public void setLongRunning(boolean b) {
        longRunning = b;
    }

    /**
     * The merges after a flush run on their own thread.
     */
    public void setAsyncMerges(boolean b) {
        asyncMerges = b;
    }

    /**
     * The number of partitions merged at once, at least 2.
     */
    public void setMergeRate(int rate) {
        // A rate below 2 becomes 2, so 1 becomes 2.
        mergeRate = Math.max(2, rate);
    }

    /**
     * The largest partition, in documents, that merges pick.
     */
    public void setMaxMergeSize(int size) {
        maxMergeSize = size;
    }

    /**
     * Something to merge: two partitions or more, or one with deleted documents.
     */
    protected static boolean mergeNeeded(List list) {
        return list != null && (list.size() > 1
                                || (list.size() == 1 && ((FieldInfo) list.get(0)).getFilter() != null));
    }

    /**
     * A merger of the partitions, holding the merge lock; null when there is nothing to merge or
     * a merge is running.
     */
    public PartitionMerger getMerger(List partitions) {
        if (!mergeNeeded(partitions)) {
            return null;
        }
        synchronized (this) {
            // One merge at a time in this engine; the merge lock keeps out other engines.
            if (merger != null) {
                return null;
            }
            try {
                // This fails when another engine holds the lock, and the merge is then skipped,
                // not waited for.
                mergeLock.acquire();
            } catch (LockException e) {
                Logger.debug(logTag, 1, "No merge: " + e.getMessage());
                return null;
            }
            // The merger is set while synchronized, so a second caller sees it and gets null.
            merger = new PartitionMerger(this, partitions);
            return merger;
        }
    }

    /**
     * The partitions a merge should take: the mergeRate smallest of those of at most maxMergeSize
     * documents, or none when fewer than two are that small.
     */
    public List getMergeablePartitions() {
        List small = new ArrayList();
        for (Iterator i = getPartitions().iterator(); i.hasNext(); ) {
            FieldInfo p = (FieldInfo) i.next();
            if (p.size() <= maxMergeSize) {
                small.add(p);
            }
        }
        // A single small partition gives nothing to merge, so none are picked.
        if (small.size() < 2) {
            return new ArrayList();
        }
        Collections.sort(small, new Comparator() {
                public int compare(Object a, Object b) {
                    // Smallest first; the sort is stable, so ties keep the id order of
                    // getPartitions.
                    return ((FieldInfo) a).size() - ((FieldInfo) b).size();
                }
            });
        return new ArrayList(small.subList(0, Math.min(mergeRate, small.size())));
    }

    protected void mergeIfDue() {
        List mergeable = getMergeablePartitions();
        // A merge waits for a full mergeRate of small partitions: with a rate of 3, two small ones
        // are left alone.
        if (mergeable.size() < mergeRate) {
            return;
        }
        PartitionMerger m = getMerger(mergeable);
        if (m == null) {
            return;
        }
        if (asyncMerges) {
            // The thread is kept so that waitForMerge can wait for it as well.
            mergeThread = new Thread(m, "merge " + directory);
            mergeThread.start();
        } else {
            m.mergeNow();
        }
    }

    protected void waitForMerge() {
        // Read once, because a later merge may replace the field.
        Thread thread = mergeThread;
        // This polls every 20 ms; an interrupt ends the wait early.
        while (merger != null || (thread != null && thread.isAlive())) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Merges all the partitions into one, dropping the deleted documents.
     */
    public void optimize() throws IOException {
        // About 50 tries 20 ms apart, roughly a second in all, before the lock is given up.
        for (int tries = 0; ; tries++) {
            waitForMerge();
            List all = getPartitions();
            if (!mergeNeeded(all)) {
                return;
            }
            PartitionMerger m = getMerger(all);
            if (m != null) {
                m.mergeNow();
                // Only -1 is a failure; -2, no document left, also ends the optimize.
                if (m.mergeResult == -1) {
                    throw new IOException("Cannot optimize " + directory);
                }
                return;
            }
            // a merge that has just ended may still hold the lock for a moment
            if (tries == 50) {
                throw new IOException("Merge lock taken: " + mergeLock);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IOException("Interrupted optimizing " + directory);
            }
        }
    }

    /**
     * Merges the partitions, sorted by id, into a new partition without the documents deleted
     * when the running merger began (the same docmaps as its snapshotDocMap). Returns the new
     * partition's id, -2 when no document is left, -1 on failure. The two flags are unused.
     */
    public int mergePartitions(List partitions, boolean a, boolean b) {
        // Read once, because merger is volatile and may be cleared meanwhile.
        PartitionMerger running = merger;
        int n = partitions.size();
        BitBuffer[] maps = new BitBuffer[n];
        int[][] docmaps = new int[n][];
        int[] sizes = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            FieldInfo p = (FieldInfo) partitions.get(i);
            // The running merger's own list, the same object, uses the deletion snapshots it took
            // when it began; any other list copies the current deletions.
            maps[i] = running != null && running.partitions == partitions
                ? running.deletionSnapshots[i] : p.copyDeletions();
            // Entry d of a docmap is doc d's new number, or 0 when the doc is deleted, and entry 0
            // is the number of docs left.
            docmaps[i] = FieldInfo.docMap(maps[i] == null ? null : BitBuffer.copyOf(maps[i]), p.docCount);
            sizes[i] = docmaps[i][0];
            total += sizes[i];
        }
        // Every document is deleted, so no files are written and no id is used.
        if (total == 0) {
            return -2;
        }
        // the id is taken from the list on disk and saved there, so no other engine takes it
        int id;
        try {
            acquireActive();
            try {
                synchronized (this.partitions) {
                    id = newPartitionId();
                    // Saving the list records the raised nextId on disk.
                    savePartitions(this.partitions);
                }
            } finally {
                release(activeLock);
            }
        } catch (Exception e) {
            Logger.error(logTag, 1, "Cannot merge " + partitions, e);
            return -1;
        }
        try {
            writeMerged(id, partitions, maps, docmaps, sizes, total);
        } catch (IOException e) {
            Logger.error(logTag, 1, "Cannot merge " + partitions, e);
            // The files of the id are removed; the id stays used.
            removeFiles(id);
            return -1;
        }
        return id;
    }

    protected void writeMerged(int id, List parts, BitBuffer[] maps, int[][] docmaps, int[] sizes,
                               int total) throws IOException {
        int n = parts.size();
        DataOutputStream out = startPartition(id, total);
        try {
            for (int i = 0; i < n; i++) {
                // This starts at 1 because docs are numbered from 1 and entry 0 holds the live
                // count.
                for (int d = 1; d < docmaps[i].length; d++) {
                    if (docmaps[i][d] > 0) {
                        ((FieldInfo) parts.get(i)).writeDoc(out, d);
                    }
                }
            }
            Iterator[] iters = new Iterator[n];
            TermEntry[] heads = new TermEntry[n];
            for (int i = 0; i < n; i++) {
                iters[i] = ((FieldInfo) parts.get(i)).terms();
                // Each iterator gives its partition's terms in dictionary order; heads holds the
                // next term of each, null when none is left.
                heads[i] = iters[i].hasNext() ? (TermEntry) iters[i].next() : null;
            }
            String[] terms = new String[64];
            int[] counts = new int[64];
            long[] offsets = new long[64];
            int count = 0;
            while (true) {
                String term = null;
                for (int i = 0; i < n; i++) {
                    // The smallest head comes next, so terms are written in the dictionary order
                    // CompactTrie needs.
                    if (heads[i] != null && (term == null || CompactTrie.compare(heads[i].term, term) < 0)) {
                        term = heads[i].term;
                    }
                }
                if (term == null) {
                    break;
                }
                Index merged = newPostings();
                // base is the first new number of partition i: 1 plus the live docs of the
                // partitions before it, so with sizes 3 and 5 the second starts at 4.
                for (int i = 0, base = 1; i < n; base += sizes[i++]) {
                    // Exact match; only the partitions that hold this term advance.
                    if (heads[i] != null && heads[i].term.equals(term)) {
                        Index source = ((FieldInfo) parts.get(i)).readPostings(heads[i].info);
                        // A partition with no deletion map passes a null docmap.
                        source.copyInto(merged, base, maps[i] == null ? null : docmaps[i]);
                        heads[i] = iters[i].hasNext() ? (TermEntry) iters[i].next() : null;
                    }
                }
                // all the documents of the term may be deleted
                if (merged.getDocCount() == 0) {
                    continue;
                }
                merged.compact();
                // The arrays start at 64 and double when full.
                if (count == terms.length) {
                    terms = (String[]) ArrayUtil.resizeArray(terms, count * 2);
                    counts = ArrayUtil.resizeInts(counts, count * 2);
                    offsets = Arrays.copyOf(offsets, count * 2);
                }
                terms[count] = term;
                counts[count] = merged.getDocCount();
                // The postings' position is the byte count of the file so far, header included.
                offsets[count++] = out.size();
                merged.writeTo(out);
            }
            endPartition(out, terms, counts, offsets, count);
        } finally {
            out.close();
        }
        // A TreeMap writes the fields in name order; the first partition that holds a name sets
        // its field.
        Map fields = new TreeMap();
        for (int i = 0; i < n; i++) {
            Map saved = ((FieldInfo) parts.get(i)).getSavedFields();
            for (Iterator j = saved.keySet().iterator(); j.hasNext(); ) {
                Object name = j.next();
                if (!fields.containsKey(name)) {
                    fields.put(name, saved.get(name));
                }
            }
        }
        writeSaved(id, fields, parts, docmaps, sizes, total);
    }

    /**
     * Writes a new partition from the documents a tokenizer holds; they replace the documents
     * with the same keys in the other partitions.
     */
    void addPartition(Tokenizer tok) throws IOException {
        // A tokenizer with no live documents adds no partition and takes no lock.
        if (tok.liveDocs() == 0) {
            return;
        }
        try {
            acquireActive();
        } catch (LockException e) {
            throw new IOException("Cannot add a partition to " + directory + ": " + e.getMessage());
        }
        try {
            writePartition(tok);
        } finally {
            release(activeLock);
        }
        mergeIfDue();
    }

    /**
     * Writes the partition of addPartition and adds it to the list; the caller holds the active
     * lock.
     */
    protected void writePartition(Tokenizer tok) throws IOException {
        // The caller holds the active lock, so the id comes from the list just read.
        int id = newPartitionId();
        DataOutputStream out = startPartition(id, tok.docCount);
        try {
            // Docs are numbered from 1, and doc d's ranges run from rangeStarts[d] to
            // rangeStarts[d + 1], so rangeStarts needs docCount + 2 entries.
            for (int d = 1; d <= tok.docCount; d++) {
                FieldInfo.writeDoc(out, (String) tok.keys.get(d - 1), tok.ranges,
                                   tok.rangeStarts[d], tok.rangeStarts[d + 1]);
            }
            String[] terms = (String[]) tok.terms.keySet().toArray(new String[tok.terms.size()]);
            // The terms are sorted into the dictionary order that CompactTrie needs.
            Arrays.sort(terms, CompactTrie.order);
            int[] counts = new int[terms.length];
            long[] offsets = new long[terms.length];
            for (int i = 0; i < terms.length; i++) {
                Index ix = (Index) tok.terms.get(terms[i]);
                ix.compact();
                counts[i] = ix.getDocCount();
                offsets[i] = out.size();
                ix.writeTo(out);
            }
            endPartition(out, terms, counts, offsets, terms.length);
        } finally {
            out.close();
        }
        writeSaved(id, tok.saved, null, null, null, tok.docCount);
        FieldInfo part = new FieldInfo(id, this, directory);
        List live = new ArrayList();
        for (int d = 1; d <= tok.docCount; d++) {
            // Docs deleted before the flush are written but marked deleted; only the keys of the
            // others replace older copies.
            if (tok.deleted != null && tok.deleted.contains(d)) {
                part.markDeleted(d);
            } else {
                live.add(part.getKey(d));
            }
        }
        // The deletions are on disk before the partition joins the list.
        part.writeDeletions();
        synchronized (partitions) {
            // This runs before the add, so the new partition's own documents are not deleted by
            // their keys.
            deleteKeys(live);
            partitions.add(part);
            markChanged(true);
            savePartitions(partitions);
        }
    }

    /**
     * Synchronized so no two callers get the same id; changed is set because the raised nextId
     * must be saved.
     */
    protected synchronized int newPartitionId() {
        changed = true;
        return nextId++;
    }

    /**
     * Starts the partition file of partition id: its header, the field names and the document
     * count. Files of an earlier partition with the id are removed first.
     */
    protected DataOutputStream startPartition(int id, int docCount) throws IOException {
        // A reused id must not leave the files of its earlier partition beside the new ones.
        removeFiles(id);
        DataOutputStream out = FieldInfo.output(new File(directory, "p" + id + ".idx"));
        out.writeUTF(PostingEntry.entryHeader + "p" + id);
        synchronized (fieldNames) {
            out.writeInt(fieldNames.size());
            for (Iterator i = fieldNames.iterator(); i.hasNext(); ) {
                out.writeUTF((String) i.next());
            }
        }
        out.writeInt(docCount);
        return out;
    }

    /**
     * Ends a partition file: the dictionary of its terms and where it starts.
     */
    protected static void endPartition(DataOutputStream out, String[] terms, int[] counts,
                                       long[] offsets, int n) throws IOException {
        // The dictionary's position is written last, as 8 bytes, so a reader can find it from the
        // end of the file.
        long start = out.size();
        new CompactTrie(terms, counts, offsets, n).writeTo(out);
        out.writeLong(start);
    }

    /**
     * Writes the saved-field file of partition id. From a flush, fields holds the fields built
     * (name to StringSavedField or FloatSavedField). From a merge, parts holds the partitions
     * merged, docmaps and sizes their docmaps and live document counts, and fields each field
     * name with the field of the first partition holding it.
     */
    protected void writeSaved(int id, Map fields, List parts, int[][] docmaps, int[] sizes,
                              int maxDoc) throws IOException {
        // With no saved fields, no .fs file is written.
        if (fields.isEmpty()) {
            return;
        }
        RandomAccessFile out = new RandomAccessFile(new File(directory, "p" + id + ".fs"), "rw");
        try {
            out.writeBytes(FieldStoreHeaders.header11);
            out.writeInt(fields.size());
            long[] slots = new long[fields.size()];
            int k = 0;
            for (Iterator i = fields.keySet().iterator(); i.hasNext(); k++) {
                Object name = i.next();
                StoredField field = (StoredField) fields.get(name);
                out.writeUTF((String) name);
                out.writeInt(field.getType());
                // Each header entry holds the name, the type and a placeholder for the field's
                // start, which is filled in once the field's data is written.
                slots[k] = out.getFilePointer();
                out.writeLong(0);
            }
            k = 0;
            for (Iterator i = fields.keySet().iterator(); i.hasNext(); k++) {
                Object name = i.next();
                StoredField field = (StoredField) fields.get(name);
                long start = out.getFilePointer();
                if (parts == null) {
                    field.writeTo(maxDoc, out);
                } else {
                    ArrayList sources = new ArrayList();
                    for (Iterator j = parts.iterator(); j.hasNext(); ) {
                        Object source = ((FieldInfo) j.next()).getSavedFields().get(name);
                        // A source of another class counts as missing, the same as a partition
                        // without the field.
                        sources.add(source != null && source.getClass() == field.getClass() ? source : null);
                    }
                    field.writeBlocks(sources, docmaps, sizes, maxDoc, out);
                }
                long end = out.getFilePointer();
                out.seek(slots[k]);
                out.writeLong(start);
                // Back to the end, where the next field's data goes.
                out.seek(end);
            }
        } finally {
            out.close();
        }
    }

    protected void removeFiles(int id) {
        // These are every file a partition can have, the temporary deletion map included.
        String[] suffixes = { ".idx", ".fs", ".del", ".del.tmp" };
        for (int i = 0; i < suffixes.length; i++) {
            new File(directory, "p" + id + suffixes[i]).delete();
        }
    }

    static void replace(File tmp, File file) throws IOException {
        // Engines tell that another one wrote a file by its time, so a new version is made later
        // than the one it replaces even when both are written in one clock tick.
        long previous = file.lastModified();
        if (tmp.lastModified() <= previous) {
            // The new file is made one millisecond later than the one it replaces.
            tmp.setLastModified(previous + 1);
        }
        // renameTo can fail while the target exists on some platforms, so the old file is deleted
        // and the rename is tried once more.
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        }
    }

    protected void release(IndexLock lock) {
        try {
            lock.release();
        } catch (LockException e) {
            // A failed release is only logged, and the caller goes on.
            Logger.error(logTag, 1, "Cannot release " + lock, e);
        }
    }

    /**
     * Marks deleted the live documents of the partitions with these keys; the caller holds the
     * active lock and the partitions lock.
     */
    protected void deleteKeys(List keys) throws IOException {
        for (Iterator i = partitions.iterator(); i.hasNext(); ) {
            FieldInfo p = (FieldInfo) i.next();
            boolean touched = false;
            for (Iterator k = keys.iterator(); k.hasNext(); ) {
                int doc = p.find((String) k.next());
                // A result above 0 is the document that holds the key.
                if (doc > 0) {
                    p.markDeleted(doc);
                    touched = true;
                }
            }
            if (touched) {
                // Only the partitions that changed write their deletion map.
                p.writeDeletions();
            }
        }
    }

    public void delete(String key) {
        deleteAll(Collections.singletonList(key));
    }

    /**
     * Deletes the documents with these keys (Strings), flushed or not.
     */
    public void deleteAll(List keys) {
        // Unflushed documents are dropped from the tokenizers first, without the active lock.
        synchronized (tokenizers) {
            for (Iterator i = keys.iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                for (Iterator t = tokenizers.iterator(); t.hasNext(); ) {
                    ((Tokenizer) t.next()).delete(key);
                }
            }
        }
        try {
            acquireActive();
        } catch (Exception e) {
            // A lock failure is logged, and the flushed documents stay undeleted.
            Logger.error(logTag, 1, "Cannot delete from " + directory, e);
            return;
        }
        try {
            synchronized (partitions) {
                deleteKeys(keys);
            }
        } catch (IOException e) {
            Logger.error(logTag, 1, "Cannot write deletions in " + directory, e);
        } finally {
            release(activeLock);
        }
    }

    /**
     * Removes every document, flushed or not.
     */
    public void purge() {
        synchronized (tokenizers) {
            for (Iterator t = tokenizers.iterator(); t.hasNext(); ) {
                ((Tokenizer) t.next()).clear();
            }
        }
        // Any running merge ends before the ids are collected.
        waitForMerge();
        try {
            acquireActive();
        } catch (Exception e) {
            Logger.error(logTag, 1, "Cannot purge " + directory, e);
            return;
        }
        try {
            synchronized (partitions) {
                synchronized (deletedPartitionIds) {
                    for (Iterator i = partitions.iterator(); i.hasNext(); ) {
                        // These ids are queued: savePartitions drops them from the list and
                        // removes their files.
                        deletedPartitionIds.add(new Integer(((FieldInfo) i.next()).partitionId));
                    }
                }
                markChanged(true);
                savePartitions(partitions);
            }
        } catch (IOException e) {
            Logger.error(logTag, 1, "Cannot purge " + directory, e);
        } finally {
            release(activeLock);
        }
    }

    /**
     * The partition list differs from the one saved.
     */
    public void markChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Drops from the list the partitions whose ids are in deletedPartitionIds, writes it as the
     * partition list and removes the files of those partitions.
     */
    public void savePartitions(List partitions) throws IOException {
        List retired;
        synchronized (deletedPartitionIds) {
            // The ids are taken and cleared under the lock, so ids queued meanwhile wait for the
            // next save.
            retired = new ArrayList(deletedPartitionIds);
            deletedPartitionIds.clear();
        }
        for (Iterator i = partitions.iterator(); i.hasNext(); ) {
            FieldInfo p = (FieldInfo) i.next();
            if (retired.contains(new Integer(p.partitionId))) {
                i.remove();
                // Retired rather than closed, because searches may still read them; close() closes
                // them.
                retiredPartitions.add(p);
            }
        }
        // The list is written to a temporary file and moved into place, so the list file is not
        // changed until the new one is complete.
        File tmp = new File(directory, "partitions.tmp");
        DataOutputStream out = FieldInfo.output(tmp);
        try {
            out.writeInt(nextId);
            synchronized (fieldNames) {
                out.writeInt(fieldNames.size());
                for (Iterator i = fieldNames.iterator(); i.hasNext(); ) {
                    out.writeUTF((String) i.next());
                }
            }
            out.writeInt(partitions.size());
            for (Iterator i = partitions.iterator(); i.hasNext(); ) {
                out.writeInt(((FieldInfo) i.next()).partitionId);
            }
        } finally {
            out.close();
        }
        replace(tmp, listFile);
        // The stamp comes from this write, so refresh does not read back the list just written.
        listStamp = listFile.lastModified();
        changed = false;
        for (Iterator i = retired.iterator(); i.hasNext(); ) {
            // Files are removed only after the new list is saved, so the saved list does not name
            // a partition whose files are gone.
            removeFiles(((Integer) i.next()).intValue());
        }
    }

    /**
     * Waits for a running merge, then saves the partition list if it changed and closes the
     * partitions.
     */
    public void close() throws IOException {
        waitForMerge();
        // Only an unsaved change is written, and only under the active lock.
        if (changed) {
            try {
                acquireActive();
            } catch (LockException e) {
                throw new IOException("Cannot save the partition list of " + directory + ": " + e.getMessage());
            }
            try {
                synchronized (partitions) {
                    savePartitions(partitions);
                }
            } finally {
                release(activeLock);
            }
        }
        synchronized (partitions) {
            for (Iterator i = partitions.iterator(); i.hasNext(); ) {
                ((FieldInfo) i.next()).close();
            }
            // Retired partitions, which searches could still read, are closed here too.
            for (Iterator i = retiredPartitions.iterator(); i.hasNext(); ) {
                ((FieldInfo) i.next()).close();
            }
        }
    }

    Index newPostings() {
        try {
            // This needs a public no-argument constructor; any failure becomes an
            // IllegalStateException.
            return (Index) postingsClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot make postings of " + postingsClass + ": " + e);
        }
    }

    /**
     * The id of a field, given one when it has none.
     */
    int fieldId(String name) {
        synchronized (fieldNames) {
            int i = fieldNames.indexOf(name);
            if (i < 0) {
                fieldNames.add(name);
                i = fieldNames.size() - 1;
                // A new field changes the list that is to be saved.
                changed = true;
            }
            // Ids count from 1, so the third name gets 3.
            return i + 1;
        }
    }

    void defineField(Config field) {
        synchronized (fieldDefs) {
            // The definition is filed under the lower-case name; fieldDefinition looks up the name
            // as given, so it finds a definition only by its lower-case name.
            fieldDefs.put(field.name.toLowerCase(), field);
        }
    }

    Config fieldDefinition(String name) {
        synchronized (fieldDefs) {
            return (Config) fieldDefs.get(name);
        }
    }
}
