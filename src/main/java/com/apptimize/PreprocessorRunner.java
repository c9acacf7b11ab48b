/*
 * Runs the head of a chain of preprocessors. A null chain runs the completion callback directly.
 * Otherwise the head dispatcher gets the metadata plus a callback that
 * ExperimentStore.wrapCallback builds from the rest of the chain.
 */
package com.apptimize;

final class PreprocessorRunner implements Runnable {
    final ConfigBase metaData;
    final Runnable completionCallback;
    final LinkedNode preprocessors;

    PreprocessorRunner(LinkedNode preprocessors, Runnable completionCallback, ConfigBase metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        if (preprocessors == null) {
            completionCallback.run();
        } else {
            // Node values must be TaskDispatcher instances; any other type throws
            // ClassCastException.
            TaskDispatcher dispatcher = (TaskDispatcher) preprocessors.getValue();
            dispatcher.executeOnMain(
                    metaData,
                    ExperimentStore.wrapCallback(metaData, preprocessors.getNext(), completionCallback)
            );
        }
    }
}
