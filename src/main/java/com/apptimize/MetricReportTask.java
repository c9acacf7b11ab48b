/*
 * Reports one increment of the host's metric to the SDK core. run first lets Apptimize.safeMode
 * take the call: when safeMode exists and its log call returns true, nothing else happens.
 * Otherwise it warns and stops when the core is null or the host has no metric name, and only then
 * calls trackIncrement with that name.
 */
package com.apptimize;

class MetricReportTask implements Runnable {
    final MetricHost host;
    /**
     * Log texts used by run: index 1 for the safe-mode check, 0 when the core is null, 2 when the
     * metric name is null.
     */
    private static final String[] messages;

    static {
        messages = new String[]{
                decode(""),
                decode(""),
                decode("")
        };
    }

    MetricReportTask(MetricHost host) {
        this.host = host;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override // java.lang.Runnable
    public void run() {
        if (Apptimize.safeMode != null && Apptimize.safeMode.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, messages[1])) {
            return;
        }
        if (Apptimize.core == null) {
            Logger.warn(Apptimize.logTag, messages[0]);
        } else if (this.host.metricName == null) {
            Logger.warn(Apptimize.logTag, messages[2]);
        } else {
            Apptimize.core.trackIncrement(this.host.metricName);
        }
    }
}
