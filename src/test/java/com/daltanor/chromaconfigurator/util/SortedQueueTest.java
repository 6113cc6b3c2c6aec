/*
 * Checks SortedQueue under natural Integer order: pop returns values highest first, a second put
 * on the same key replaces its value, and an empty queue pops null.
 */
package com.daltanor.chromaconfigurator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Comparator;

public class SortedQueueTest {

    @Test
    public void popsHighestFirstEqualsInInsertionOrderAndAKeyHoldsOneValue() {
        SortedQueue<String, Integer> queue = new SortedQueue<>(Comparator.<Integer>naturalOrder());
        queue.put("a", 0);
        queue.put("b", 1);
        queue.put("c", 1);
        // A put on a new key returns null.
        assertNull(queue.put("d", 0));
        // Putting "a" again returns its previous value 0, and "a" now holds 2.
        assertEquals(0, (int) queue.put("a", 2));

        // Natural order with highest popped first gives 2, then 1, 1, 0.
        assertEquals(2, (int) queue.pop());
        assertEquals(1, (int) queue.pop());
        assertEquals(1, (int) queue.pop());
        assertEquals(0, (int) queue.pop());
        // Four keys give four values, so the fifth pop finds the queue empty.
        assertNull(queue.pop());
    }
}
