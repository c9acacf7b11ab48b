/*
 * Applies a background sync result to an ExperimentStore and then signals completion. The
 * constructor captures the store, config metadata, report stats, current experiment state,
 * requested ids and evaluation context; run logs a verbose line under ExperimentStore.tag, hands
 * these to applyBackgroundSync and then runs the completion callback. The callback runs only if
 * applyBackgroundSync returns normally; an exception from it skips the callback.
 */
package com.apptimize;

import java.util.Set;

class ResultsApplyTask implements Runnable {
    final ConfigBase metaData;
    final ExperimentState currentState;
    final Runnable completionCallback;
    final EvaluationContext context;
    final ExperimentStore store;
    final Set requestedIds;
    final ReportStats stats;
    /**
     * Verbose log text, built once in the static initializer.
     */
    private static final String logTag;

    static {
        logTag = decode("");
    }

    ResultsApplyTask(ExperimentStore store, ConfigBase metaData, ReportStats stats, ExperimentState currentState, Set requestedIds, EvaluationContext context, Runnable completionCallback) {
        this.store = store;
        this.metaData = metaData;
        this.stats = stats;
        this.currentState = currentState;
        this.requestedIds = requestedIds;
        this.context = context;
        this.completionCallback = completionCallback;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override // java.lang.Runnable
    public void run() {
        Logger.verbose(ExperimentStore.tag, logTag);
        this.store.applyBackgroundSync(this.metaData, this.stats, this.currentState, this.requestedIds, this.context);
        this.completionCallback.run();
    }
}
