package com.ibm.itimagent;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

/**  
 * A fixed-capacity FIFO buffer backed by a circular array.
 * Producers wait on a separate monitor from consumers.
 * <p>
 **/

public class BoundedBuffer {

    /**
     * Slots are filled at putPtr_ and drained at takePtr_; both wrap to 0 at the array length, so
     * a capacity of 3 visits indices 0,1,2,0.
     */
    private final Object[] array_;  //the elements
    private int takePtr_ = 0;    //circular get index
    private int putPtr_ = 0;    //circular put index
    private int usedSlots_ = 0;  //length
    /**
     * Guarded by _putMonitor, while usedSlots_ is guarded by this; a slot is counted in neither
     * while it moves between them.
     */
    private int emptySlots_;
    private int nOverflows, nUnderflows, nHighestSize;
    private final Object _putMonitor = new Object();
    /**
     * Volatile because put() reads it under _putMonitor only, not under this.
     */
    private volatile boolean readersDone = false;

    /**
     * Constructor.
     * @param capacity Maximum capacity of buffer.
     */
    public BoundedBuffer(int capacity) {
        nOverflows = 0;
        nUnderflows = 0;
        nHighestSize = 0;
        array_ = new Object[capacity];
        emptySlots_ = capacity;
    }

    /**
     * Called after a take has released this, so a producer never blocks while the consumer lock is
     * held.
     */
    private void incEmptySlots() {
        synchronized (_putMonitor) {
            emptySlots_ += 1;
            _putMonitor.notify();
        }
    }

    /**
     * Called after a put has released _putMonitor, so the two monitors are never held together
     * here.
     */
    private synchronized void incUsedSlots() {
        usedSlots_ += 1;
        notify();
    }

    // note: insert and extract are not synchronized
    //private because they make sense only if wrapped by synch
    private final void insert(Object item) {
        // Runs under _putMonitor only; usedSlots_ is raised afterwards by incUsedSlots.
        --emptySlots_;
        array_[putPtr_] = item;
        ++putPtr_;
        if (putPtr_ >= array_.length)
            putPtr_ = 0;
    }

    private final Object extract() {
        --usedSlots_;
        Object old = array_[takePtr_];
        // Clearing the slot drops the buffer's reference so the taken item can be collected.
        array_[takePtr_] = null;
        ++takePtr_;
        if (takePtr_ >= array_.length)
            takePtr_ = 0;
        return old;
    }

    /**
     * Puts an Object into the buffer, waiting while the buffer is full.
     * Does nothing once the buffer has been closed.
     *
     * @param item The Object to add; must not be null.
     * @throws InterruptedException The wait() was interrupted.
     */

    public void put(Object item) throws InterruptedException {
        if (item == null)
            throw new IllegalArgumentException();
        if (Thread.interrupted())
            throw new InterruptedException();

        synchronized  (_putMonitor) {
            // Reads usedSlots_ without holding this, so the high-water mark and overflow count are
            // approximate.
            if (usedSlots_ > nHighestSize)
                nHighestSize = usedSlots_;
            if (usedSlots_ >= array_.length) {
                ++nOverflows;
            }
            while (emptySlots_ <= 0 && !readersDone) {
                try {
                    _putMonitor.wait();
                }
                catch(InterruptedException ex) {
                    Logger.getInstance().logText(Level.DEBUG_MIN, this,"put", "wait Interrupted");
                    // Passes the wake-up on so another waiting producer is not stranded by this
                    // thread's exit.
                    _putMonitor.notify();
                    throw ex;
                }
            }
            // handle the case where a reader may have terminated when the
            // queue is full
            if (readersDone) {
                Logger.getInstance().logText(Level.DEBUG_MAX, this,"put", "reader(s) have completed -- noop");
                return;
            } else {
                // Only inserted while readers are active; after close() the item is dropped
                // silently.
                insert(item);
            }
        }
        // Must follow the release of _putMonitor; a consumer cannot see the item until this runs.
        incUsedSlots();
    }

    /**
     * Takes the next Object from the buffer, waiting while the buffer is empty.
     *
     * @return The Object from the buffer, or null once the buffer has been closed.
     * @throws InterruptedException The wait() was interrupted.
     */
    public Object take() throws InterruptedException {
        if (Thread.interrupted())
            throw new InterruptedException();
        Object ob = null;
        synchronized(this) {
            if (usedSlots_ <= 0) {
                ++nUnderflows;
            }
            while (usedSlots_ <= 0 && !readersDone) {
                try {
                    wait();
                }
                catch(InterruptedException ex) {
                    Logger.getInstance().logText(Level.DEBUG_MIN, this,"take", "wait Interrupted");
                    // Passes the wake-up on to another waiting consumer before leaving.
                    notify();
                    throw ex;
                }
            }
            // After close() this returns null even if items remain in the buffer.
            if (readersDone) {
                Logger.getInstance().logText(Level.DEBUG_MAX, this,"get", "reader(s) have completed -- noop");
                return ob;
            } else {
                ob = extract();
            }
        }
        // Frees the slot for producers only after this has been released.
        incEmptySlots();
        return ob;
    }

    /**
     * Test for an empty buffer.
     *
     * @return True if buffer is empty.
     */
    public boolean isEmpty() {
        return (this.size() == 0);
    }

    /**
     * Get the number of entries in the buffer.
     *
     * @return The size.
     */
    public synchronized int size() {
        return usedSlots_;
    }

    /**
     * Log metrics abouth the BoundedBuffer.
     */
    public void logMetrics() {
        Logger.getInstance().logText(Level.DEBUG_MID, this,"logMetrics",
                "Store capacity = " + array_.length +
                "\nNumber of consumer waits (empty store) = " + nUnderflows +
                "\nNumber of producer waits (full store) = " + nOverflows +
                "\nHighest number of entries in store = " + nHighestSize);
    }
    
    /**
     * Readers are done. Wake all waiting producers and all waiting consumers.
     */
    public synchronized void close() {
        readersDone = true;
        // Wakes every waiting producer; each sees readersDone and returns.
        synchronized (_putMonitor) {
            _putMonitor.notifyAll();
        }
        notifyAll();
    }
    
}
