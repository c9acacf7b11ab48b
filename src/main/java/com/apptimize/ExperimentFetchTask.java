package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the experiment of a ThrowableCapture and stores the outcome in the given reference.
 */
class ExperimentFetchTask implements Runnable {

    final ThrowableCapture host;
    final AtomicReference returnValue;
    private static final String[] messages;

    static {
        String[] tmp = new String[3];
        messages = tmp;
        tmp[0] = "";
        tmp[1] = "";
        tmp[2] = "";
    }

    ExperimentFetchTask(ThrowableCapture host, AtomicReference returnValue) {
        this.host = host;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // If the log handler accepts the verbose message, run the test method with no options
        if (Apptimize.safeMode != null && Apptimize.safeMode.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, messages[0])) {
            returnValue.set(VariantFactory.invokeTestMethod(host.test, null, host.testName, null));
            return;
        }

        // Test Mode, return the test overrides
        if (Apptimize.isTestModeEnabled) {
            if (null == Apptimize.testOverrides.get(host.testName)) {
                Logger.warn(Apptimize.logTag, messages[2] + host.testName);
                // Default for methods with no overrides
                returnValue.set(VariantFactory.invokeTestMethod(host.test, null, host.testName, null));
            } else {
                returnValue.set(Apptimize.core.runTestByName(host.test, host.testName, Apptimize.testOverrides.get(host.testName)));
            }
            return;
        }

        // If apptimize has not been setup properly return the default code
        if (Apptimize.core == null) {
            Logger.info(Apptimize.logTag, messages[1]);
            returnValue.set(VariantFactory.invokeTestMethod(host.test, null, host.testName, null));
            return;
        }

        Apptimize.applyOptions(host.options, ErrorCode.RUN_EXPERIMENT);
        returnValue.set(Apptimize.core.runExperiment(host.testName, host.test));
    }
}
