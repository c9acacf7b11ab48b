package com.apptimize;

/** On the started thread, runs the posted task in turn with the SDK's other work. */
class ForwardRunnable implements Runnable {
    final PostingRunnable owner;

    ForwardRunnable(PostingRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.runSerialized(owner.runnable);
    }
}
