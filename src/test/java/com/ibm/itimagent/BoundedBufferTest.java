/*
 * Fills a one-slot BoundedBuffer and starts three daemon producers that block while putting into
 * it. It waits until every producer is WAITING, closes the buffer, and expects each producer to
 * end within five seconds.
 */
package com.ibm.itimagent;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BoundedBufferTest {

    /**
     * close() lets every producer blocked on a full buffer return.
     */
    @Test
    public void closeReleasesAllBlockedProducers() throws Exception {
        final BoundedBuffer buffer = new BoundedBuffer(1);
        buffer.put("full");
        Thread[] producers = new Thread[3];
        for (int i = 0; i < producers.length; i++) {
            producers[i] = new Thread() {
                public void run() {
                    try {
                        buffer.put("more");
                    } catch (InterruptedException e) {
                    }
                }
            };
            // Daemon threads let the JVM exit even if a producer is never woken.
            producers[i].setDaemon(true);
            producers[i].start();
        }
        for (Thread t : producers) {
            // Polling for WAITING makes close run only after each producer is blocked in put, not
            // before it gets there.
            while (t.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        buffer.close();
        for (Thread t : producers) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }
}
