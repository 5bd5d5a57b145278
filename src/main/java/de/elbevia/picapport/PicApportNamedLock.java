package de.elbevia.picapport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Mutual exclusion per name across threads. A name's lock exists only while a thread holds or
 * waits for it.
 */
public class PicApportNamedLock {

    private final Map<String, NamedEntry> locks = new HashMap<String, NamedEntry>();

    private static final class NamedEntry {
        final ReentrantLock lock = new ReentrantLock();
        int users = 0;
    }

    public PicApportNamedLock() {
    }

    public void lock(String name) throws InterruptedException {
        NamedEntry entry;
        synchronized (locks) {
            entry = locks.get(name);
            if (entry == null) {
                entry = new NamedEntry();
                locks.put(name, entry);
            }
            entry.users++;
        }
        try {
            entry.lock.lockInterruptibly();
        } catch (InterruptedException e) {
            synchronized (locks) {
                release(name, entry);
            }
            throw e;
        }
    }

    /**
     * Does nothing when the current thread does not hold the lock (e.g. lock was interrupted).
     */
    public void unlock(String name) {
        synchronized (locks) {
            NamedEntry entry = locks.get(name);
            if (entry != null && entry.lock.isHeldByCurrentThread()) {
                entry.lock.unlock();
                release(name, entry);
            }
        }
    }

    private void release(String name, NamedEntry entry) {
        if (--entry.users == 0) {
            locks.remove(name);
        }
    }
}
