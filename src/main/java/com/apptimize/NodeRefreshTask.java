/*
 * A Runnable holding a node tree and a node; running it calls pause on the node.
 */
package com.apptimize;

class NodeRefreshTask implements Runnable {

    final Node node;
    final NodeTree tree;

    NodeRefreshTask(NodeTree tree, Node node) {
        this.tree = tree;
        this.node = node;
    }

    @Override
    public void run() {
        node.pause();
    }

}
