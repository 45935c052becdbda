package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A lock on an index, shared by threads and processes: a file in the lock folder, made when the
 * lock is acquired and removed when it is released. The thread holding it may hand it to
 * another (trade). A lock file left by a process that ended while holding it is stale:
 * Document.recover removes it.
 */
public class IndexLock {
    /** The lock files this process holds */
    protected static Set held = new HashSet();

    protected File file;

    /** How long acquire waits for the lock, in ms */
    protected long wait;

    protected Thread owner;

    public IndexLock(File file, long wait) {
        // Absolute, so it matches the entries of held, which removeStale compares with absolute
        // files.
        this.file = file.getAbsoluteFile();
        this.wait = wait;
    }

    public void acquire() throws LockException {
        long end = System.currentTimeMillis() + wait;
        while (true) {
            // Making the file and recording it in held happen under one lock. Otherwise
            // removeStale could delete a file just made but not yet in held.
            synchronized (held) {
                try {
                    // createNewFile makes the file atomically; only one caller gets true.
                    if (file.createNewFile()) {
                        owner = Thread.currentThread();
                        held.add(file);
                        return;
                    }
                } catch (IOException e) {
                    throw new LockException("Cannot make " + file + ": " + e);
                }
            }
            // The deadline is checked after each try, so a wait of 0 still tries once.
            if (System.currentTimeMillis() >= end) {
                throw new LockException("Lock taken: " + file);
            }
            try {
                // The lock is polled every 20 ms until the deadline.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new LockException("Interrupted waiting for " + file);
            }
        }
    }

    public void release() throws LockException {
        synchronized (held) {
            // Only the owner may release; after trade, that is the receiving thread.
            if (owner != Thread.currentThread()) {
                throw new LockException(this + " is not held by " + Thread.currentThread().getName());
            }
            // Owner and held are cleared before the delete, so a failed delete still leaves the
            // lock counted as released.
            owner = null;
            held.remove(file);
            if (!file.delete()) {
                throw new LockException("Cannot remove " + file);
            }
        }
    }

    /**
     * Hands the lock held by thread from to thread to.
     */
    public void trade(Thread from, Thread to) throws LockException {
        synchronized (held) {
            if (owner != from) {
                throw new LockException(this + " is not held by " + from.getName());
            }
            owner = to;
        }
    }

    /**
     * Removes the lock files in dir whose names start with prefix and that this process does not
     * hold.
     */
    static void removeStale(File dir, String prefix) {
        synchronized (held) {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                String name = files[i].getName();
                // Only files ending in ".lock" are removed.
                if (name.startsWith(prefix) && name.endsWith(".lock")
                    && !held.contains(files[i].getAbsoluteFile())) {
                    Logger.warn(Document.logTag, 1, "Removing stale lock " + files[i]);
                    files[i].delete();
                }
            }
        }
    }

    public String toString() {
        // owner is read once, so the check and the name use the same thread.
        Thread t = owner;
        return file.getPath() + (t == null ? "" : " held by " + t.getName());
    }
}
