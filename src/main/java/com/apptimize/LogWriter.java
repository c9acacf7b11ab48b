/*
 * Appends debug diagnostics as JSON to a file in the app's files directory, but only in debug
 * builds, after init has supplied a context and after enable has been called. The log methods
 * build a JSONObject, most of them with the current stack trace, and pass it to writeEntry.
 * writeEntry opens the file lazily in append mode, records the session number, and writes each
 * line of the indented JSON behind a session and running line counter. disable writes a last
 * message and closes the file, so a later enable followed by logging reopens it. All state is
 * static and shared across threads.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogWriter {
    private static final String tag = LogWriter.class.getSimpleName();
    /**
     * Supplies the session number read when the file is opened; only init sets it, and only in
     * debug builds.
     */
    private static CacheConfig apptimizeContext = null;
    private static Context appContext = null;
    private static boolean enabled = false;
    /**
     * Opened lazily by writeEntry and closed by disable; null means no file is open.
     */
    private static OutputStreamWriter writer = null;
    /**
     * Counts written lines across all entries; nothing in this class resets it, so numbering
     * continues after disable and reopening.
     */
    private static int lineNumber = 0;
    private static int sessionNumber = 0;
    /**
     * Unmasked texts indexed by position; each log method uses fixed indices for its keys,
     * messages and filter markers.
     */
    private static final String[] strings;

    static {
        // The texts are kept XOR-masked and unmasked once when the class loads.
        String[] masked = {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            strings[i] = unmask(masked[i]);
        }
    }

    /**
     * XORs each char with a key chosen by its position modulo 5, cycling through 71, 121, 66, 91
     * and 32; for example, position 7 gives 7 % 5 = 2 and key 66. Applying the same cycle twice
     * restores the input, and the result is interned so equal texts share one instance.
     */
    private static String unmask(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Stores both contexts only in debug builds; without this call writeEntry finds appContext
     * null and writes nothing.
     */
    public static void init(CacheConfig apptimizeContext, Context applicationContext) {
        if (BuildConfig.debug) {
            LogWriter.apptimizeContext = apptimizeContext;
            LogWriter.appContext = applicationContext;
        }
    }

    public static void enable() {
        LogWriter.enabled = true;
    }

    public static void disable() {
        // The closing message is logged before enabled is cleared, because logMessage and
        // writeEntry drop everything once it is false.
        LogWriter.logMessage(strings[2]);
        LogWriter.enabled = false;
        if (null != LogWriter.writer) {
            try {
                LogWriter.writer.close();
            } catch (IOException e) {
                // ignored; the writer is reset in any case
            } finally {
                // Reset in finally so the next entry after enable opens a fresh writer even if
                // close failed.
                LogWriter.writer = null;
            }
        }
    }

    public static void logKeyValue(String key, Object value) {
        if (BuildConfig.debug) {
            if (LogWriter.enabled) {
                String text;
                // A null value is replaced by a fixed text so it can still be filtered and logged.
                if (null == value) {
                    text = strings[8];
                } else {
                    text = value.toString();
                }

                // values containing either marker are not logged
                if (!text.contains(strings[7]) && !text.contains(strings[6])) {
                    try {
                        LogWriter.writeEntry("", new JSONObject().put(key, text));
                    } catch (JSONException e) {
                        // A failed put still writes an empty object, so the attempt leaves a trace
                        // in the file.
                        LogWriter.writeEntry("", new JSONObject());
                    }
                }
            }
        }
    }

    public static void logValue(String name, Object value) {
        if (BuildConfig.debug) {
            if (LogWriter.enabled) {
                String text;
                if (null == value) {
                    text = strings[5];
                } else {
                    text = value.toString();
                }

                // values containing the marker are not logged
                if (!text.contains(strings[3])) {
                    try {
                        // Adds the caller's stack trace under a second key next to the value.
                        LogWriter.writeEntry("", new JSONObject().put(name, text).put(strings[4], Arrays.toString(Thread.currentThread().getStackTrace())));
                    } catch (JSONException e) {
                        LogWriter.writeEntry("", new JSONObject());
                    }
                }
            }
        }
    }

    public static void logMessage(String msg) {
        if (BuildConfig.debug) {
            if (LogWriter.enabled) {
                try {
                    LogWriter.writeEntry("", new JSONObject().put(strings[0], msg).put(strings[1], Arrays.toString(Thread.currentThread().getStackTrace())));
                } catch (JSONException e) {
                    LogWriter.writeEntry("", new JSONObject());
                }
            }
        }
    }

    public static void logList(String listName, List<ExperimentBundle> list) {
        if (BuildConfig.debug) {
            if (LogWriter.enabled) {
                try {
                    JSONArray array = new JSONArray();
                    // Each bundle contributes its own JSON form; the array is stored alongside the
                    // list name and stack trace.
                    for (ExperimentBundle bundle : list) {
                        array.put(bundle.toJson());
                    }
                    LogWriter.writeEntry("", new JSONObject().put(strings[22], listName).put(strings[20], Arrays.toString(Thread.currentThread().getStackTrace())).put(strings[21], array));
                } catch (JSONException e) {
                    LogWriter.writeEntry("", new JSONObject());
                }
            }
        }
    }

    /**
     * Synchronized so concurrent callers cannot interleave lines or open the writer twice; the
     * nested logMessage call during opening re-enters the same lock and, because writer is already
     * set, writes straight away.
     */
    public synchronized static void writeEntry(String prefix, JSONObject json) {
        if (BuildConfig.debug) {
            if (LogWriter.enabled) {
                if (null != LogWriter.appContext) {
                    if (null == LogWriter.writer) {
                        try {
                            Logger.info(LogWriter.tag, strings[13] + LogWriter.appContext.getFilesDir().getAbsolutePath());

                            File logFile = new File(LogWriter.appContext.getFilesDir().getAbsolutePath(), strings[15]);
                            // Append mode keeps the content of earlier sessions; the charset name
                            // comes from the unmasked texts.
                            LogWriter.writer = new OutputStreamWriter(new FileOutputStream(logFile, true), strings[16]);
                            System.out.println(strings[17] + LogWriter.writer + strings[14] + logFile);

                            // The session number is read once per opening and prefixes every line
                            // until the file is reopened.
                            LogWriter.sessionNumber = LogWriter.apptimizeContext.getSessionState().getSessionNumber();
                            LogWriter.logMessage(strings[11] + LogWriter.sessionNumber);
                        } catch (Exception e) {
                            // Any failure while opening is logged here; the entry is then written
                            // only if the writer had already been assigned.
                            Logger.error(LogWriter.tag, strings[9], e);
                        }
                    }

                    if (null != LogWriter.writer) {
                        try {
                            // toString(4) indents by four spaces, and each piece after splitting
                            // becomes one numbered file line.
                            String[] split = json.toString(4).split(strings[18]);
                            for (int i = 0; i < split.length; i++) {
                                String line = prefix + LogWriter.sessionNumber + LogWriter.lineNumber + strings[19] + split[i];

                                LogWriter.lineNumber++;

                                if (null != LogWriter.writer) {
                                    try {
                                        LogWriter.writer.write(line + "\n");
                                    } catch (Exception e) {
                                        // write failures are ignored
                                    }
                                }
                            }

                            try {
                                // One flush per entry keeps the file current after each call.
                                LogWriter.writer.flush();
                            } catch (Exception e) {
                                // flush failures are ignored
                            }

                        } catch (JSONException e) {
                            // A JSON formatting failure is reported through Logger with the prefix
                            // and the object instead of being written.
                            Logger.error(LogWriter.tag, strings[12] + prefix + strings[10] + json, e);
                        }
                    }
                }
            }
        }
    }
}
