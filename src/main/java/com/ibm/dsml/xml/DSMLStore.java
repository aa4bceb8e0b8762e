package com.ibm.dsml.xml;

import com.ibm.dsml.jndi.DSMLNamingException;
import com.ibm.itimagent.BoundedBuffer;

import javax.naming.NamingException;

/**
 * Hands the entries of a DSML file from the parser thread to the reader of a search, in file
 * order. The parser puts each Entry (or an Exception) and then calls setDone(); it waits while the
 * store is full. The reader asks getDone() and then takes the item with get().
 */
public class DSMLStore {

    /**
     * Put by setDone() behind the last item, so that a reader waiting on an empty store wakes up
     * when the parser ends.
     */
    private static final Object DONE = new Object();

    /**
     * Holds Entry and Exception items, then DONE.
     */
    private final BoundedBuffer buffer;
    /**
     * The item getDone() took from the buffer to learn whether one more is coming; get() hands it
     * out next.
     */
    private Object next = null;
    private boolean done = false;

    public DSMLStore(int capacity) {
        buffer = new BoundedBuffer(capacity);
    }

    public void put(Object item) throws DSMLNamingException {
        try {
            // Waits while the buffer is full; after close() the item is dropped.
            buffer.put(item);
        }
        catch (InterruptedException e) {
            throw new DSMLNamingException("DSMLStore.put interrupted", e);
        }
    }

    public void setDone() throws DSMLNamingException {
        // Goes through put, so it also waits while the store is full.
        put(DONE);
    }

    /**
     * Waits until the next item or the end of the parse has arrived, so that after false get()
     * has an item to give. True once the parser is done and every item was taken, or once the
     * store is closed.
     */
    public boolean getDone() throws NamingException {
        // Takes at most one item ahead; once done, it never takes again, so anything behind DONE
        // is not read.
        if (next == null && !done) {
            try {
                next = buffer.take();
            }
            catch (InterruptedException e) {
                throw new DSMLNamingException("DSMLStore.get interrupted", e);
            }
            // take() gives null once the store is closed
            if (next == null || next == DONE) {
                next = null;
                done = true;
            }
        }
        return done;
    }

    /**
     * The next Entry or Exception; null once getDone() is true.
     */
    public Object get() throws NamingException {
        getDone();
        // Cleared after handing out, so the next get() takes a new item.
        Object item = next;
        next = null;
        return item;
    }

    public int size() {
        // The item held by getDone() counts too.
        return buffer.size() + (next == null ? 0 : 1);
    }

    /**
     * Stops the store; a parser waiting on a full store goes on, and what it puts is dropped.
     */
    public void close() {
        buffer.close();
    }

    public void logMetrics() {
        buffer.logMetrics();
    }
}
