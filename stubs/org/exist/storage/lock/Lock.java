// Stand-in for eXist-db 1.x: a document's lock; only the write mode is used.
package org.exist.storage.lock;

import java.util.concurrent.locks.ReentrantLock;

public class Lock extends ReentrantLock {

    public static final int WRITE_LOCK = 1;

    public void acquire(int mode) {
        lock();
    }

    public void release(int mode) {
        unlock();
    }
}
