/*
 * Immutable singly linked list node. fromList turns a List into a chain of nodes in the same
 * order, with null standing for the empty list.
 */
package com.apptimize;

import java.util.List;

/**
 * A single node in a singly linked list
 */
public class LinkedNode<E> {

    private final E value;
    private final LinkedNode<E> next;

    public LinkedNode(E value, LinkedNode<E> next) {
        this.value = value;
        this.next = next;
    }

    /**
     * Recurses once per element, so [a, b] becomes node(a, node(b, null)); an empty list returns
     * null.
     */
    private static <E> LinkedNode<E> buildFrom(List<E> list, int fromIdx) {
        if (fromIdx == list.size()) {
            return null;
        } else {
            return new LinkedNode<E>(list.get(fromIdx), buildFrom(list, fromIdx + 1));
        }
    }

    public static <E> LinkedNode<E> fromList(List<E> list) {
        return buildFrom(list, 0);
    }

    public E getValue() {
        return value;
    }

    public LinkedNode<E> getNext() {
        return next;
    }
}
