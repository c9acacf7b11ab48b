/*
 * Checks that RingBuffer keeps a fixed capacity with its order and drains correctly, and that
 * LinkedNode turns a list into a singly linked chain. Neither test needs Android.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RingBufferTest {

    @Test
    public void keepsTheNewestInOrderAcrossTheWrap() {
        RingBuffer<String> buffer = new RingBuffer<>(3);
        buffer.add("a");
        buffer.add("b");
        assertEquals(Arrays.asList("a", "b"), buffer.snapshot());
        buffer.add("c");
        assertEquals(Arrays.asList("a", "b", "c"), buffer.snapshot());
        buffer.add("d");
        // At capacity 3, adding "d" drops the oldest entry "a", and the snapshot stays oldest
        // first.
        assertEquals(Arrays.asList("b", "c", "d"), buffer.snapshot());
        buffer.add("e");
        // drain returns the same ordered contents and empties the buffer, which then fills again
        // from the start.
        assertEquals(Arrays.asList("c", "d", "e"), buffer.drain());
        assertTrue(buffer.snapshot().isEmpty());
        buffer.add("f");
        assertEquals(Collections.singletonList("f"), buffer.snapshot());
    }

    @Test
    public void linkedNodesFollowTheList() {
        LinkedNode<Integer> head = LinkedNode.fromList(Arrays.asList(1, 2, 3));
        assertEquals(Integer.valueOf(1), head.getValue());
        assertEquals(Integer.valueOf(2), head.getNext().getValue());
        assertEquals(Integer.valueOf(3), head.getNext().getNext().getValue());
        assertNull(head.getNext().getNext().getNext());
        // An empty list yields no head at all, not a node holding null.
        assertNull(LinkedNode.fromList(Collections.emptyList()));
    }
}
