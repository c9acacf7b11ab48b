/*
 * An event carrying two keys. On every dispatch it adds them to the node in a fixed order, first
 * then second.
 */
package com.apptimize;

public class PairedEvent extends Event {
    protected Key first;
    protected Key second;

    public PairedEvent(Key first, Key second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void dispatch(ConfigNode node) {
        node.add(this.first);
        node.add(this.second);
    }
}
