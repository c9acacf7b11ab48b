/*
 * Decides, once per instance, whether the SDK should stay quiet in this process and keeps that
 * decision in the `blocked` and `pending` flags. The constructor reads two records through
 * `CacheFiles` and a content file in the cache directory. It also reads JSON string sets stored in
 * `PreferenceStore`, each checked against `MapUtil.currentKey()`. Later, `mergeFromJson` can turn
 * `pending` on from a new config, `log` reroutes messages while pending, `isActive` combines both
 * flags, and `reportTo` sends what the constructor found. `pending` and `hasUpdate` are changed
 * under the instance lock, which the preference helpers share.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateFileStore {
    /**
     * Set at the end of the static initializer, after every table slot is filled, and used as the
     * log tag throughout.
     */
    private static final String TAG;
    private final Context appContext;
    /**
     * Stays empty unless the constructor finds this process among the running ones; empty selects
     * the default names in the three name builders.
     */
    private String processName;
    /**
     * Loaded with `consumeRecord` in the constructor; `reportTo` sends it and then sets it to
     * null, so it is reported at most once per instance.
     */
    StoredRecord primaryRecord;
    /**
     * Only used in the constructor, to log its timestamp and to compare timestamps with the
     * primary record.
     */
    StoredRecord secondaryRecord;
    /**
     * Fixed at construction: true only when the stored set contains the current key, and false on
     * both early-return paths.
     */
    private final boolean blocked;
    /**
     * Non-null after construction only when `recordCurrentKey` has been called for it; `reportTo`
     * sends it when non-empty.
     */
    private String cachedContent;
    /**
     * True on both early-return paths, so `isActive` is false there and `log` takes over messages.
     * It is read and written only under the instance lock.
     */
    private boolean pending;
    /**
     * Picks the key-specific prefix in `log`; set at construction from the stored set and by
     * `mergeFromJson`.
     */
    private boolean hasUpdate;
    private final boolean debugMode;
    /**
     * Null on both early-return paths; `readContent`, `writeContent` and `deleteCacheFile`
     * dereference it, so they need an instance that got past those returns.
     */
    private final File cacheFile;
    /**
     * Read by fixed index everywhere below; it holds 39 entries, indices 0 to 38.
     */
    private static final String[] stringTable;

    // Decodes the XOR-obfuscated string table.
    static {
        // Filled one slot per pass of the outer loop; `tableRef` and `index` name the slot the
        // next finished string goes into.
        String[] table = new String[39];
        String[] tableRef = table;
        int index = 0;
        String text = "";
        int nextCase = -1;
        // Each pass turns `text` into one string, stores it, then sets up the next pass through
        // `nextCase`.
        l1: while (true) {
            int caseId = nextCase;
            char[] chars = text.toCharArray();
            int len = chars.length;
            int pos = 0;
            int end = len;
            char[] chars1 = chars;
            int flag;
            if (len == 1) {
                flag = 0;
            } else {
                flag = 1;
            }
            // The inner loop alternates two states: `flag == 0` rewrites characters, and `flag ==
            // 1` checks whether `pos` has reached `end` and the string is complete.
            while (true) {
                if (flag == 0) {
                    char[] chars2 = chars1;
                    int offset = pos;
                    while (true) {
                        char ch = chars2[offset];
                        int key;
                        // The key for each character depends on its position modulo 5, so
                        // positions 0, 5, 10 share one key.
                        switch (pos % 5) {
                            case 0:
                                key = 2;
                                break;
                            case 1:
                                key = 123;
                                break;
                            case 2:
                                key = 55;
                                break;
                            case 3:
                                key = 59;
                                break;
                            default:
                                key = 97;
                                break;
                        }
                        chars2[offset] = (char) (ch ^ key);
                        pos++;
                        if ((end = end) != 0) {
                            break;
                        }
                        chars2 = chars1;
                        offset = end;
                    }
                    flag = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    String value = new String(chars1).intern();
                    int offset = end;
                    // The first pass has `caseId` -1 and takes the default branch, which stores
                    // index 0. Case k stores index k+1 and schedules case k+1, so the cases fill
                    // the slots strictly in order.
                    switch (caseId) {
                        case 0:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 2;
                            text = "";
                            nextCase = 1;
                            continue l1;
                        case 1:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 3;
                            text = "";
                            nextCase = 2;
                            continue l1;
                        case 2:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 4;
                            text = "";
                            nextCase = 3;
                            continue l1;
                        case 3:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 5;
                            text = "";
                            nextCase = 4;
                            continue l1;
                        case 4:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 6;
                            text = "";
                            nextCase = 5;
                            continue l1;
                        case 5:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 7;
                            text = "";
                            nextCase = 6;
                            continue l1;
                        case 6:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 8;
                            text = "";
                            nextCase = 7;
                            continue l1;
                        case 7:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 9;
                            text = "";
                            nextCase = 8;
                            continue l1;
                        case 8:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 10;
                            text = "";
                            nextCase = 9;
                            continue l1;
                        case 9:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 11;
                            text = "";
                            nextCase = 10;
                            continue l1;
                        case 10:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 12;
                            text = "";
                            nextCase = 11;
                            continue l1;
                        case 11:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 13;
                            text = "";
                            nextCase = 12;
                            continue l1;
                        case 12:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 14;
                            text = "";
                            nextCase = 13;
                            continue l1;
                        case 13:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 15;
                            text = "";
                            nextCase = 14;
                            continue l1;
                        case 14:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 16;
                            text = "";
                            nextCase = 15;
                            continue l1;
                        case 15:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 17;
                            text = "";
                            nextCase = 16;
                            continue l1;
                        case 16:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 18;
                            text = "";
                            nextCase = 17;
                            continue l1;
                        case 17:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 19;
                            text = "";
                            nextCase = 18;
                            continue l1;
                        case 18:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 20;
                            text = "";
                            nextCase = 19;
                            continue l1;
                        case 19:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 21;
                            text = "";
                            nextCase = 20;
                            continue l1;
                        case 20:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 22;
                            text = "";
                            nextCase = 21;
                            continue l1;
                        case 21:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 23;
                            text = "";
                            nextCase = 22;
                            continue l1;
                        case 22:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 24;
                            text = "";
                            nextCase = 23;
                            continue l1;
                        case 23:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 25;
                            text = "";
                            nextCase = 24;
                            continue l1;
                        case 24:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 26;
                            text = "";
                            nextCase = 25;
                            continue l1;
                        case 25:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 27;
                            text = "";
                            nextCase = 26;
                            continue l1;
                        case 26:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 28;
                            text = "";
                            nextCase = 27;
                            continue l1;
                        case 27:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 29;
                            text = "";
                            nextCase = 28;
                            continue l1;
                        case 28:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 30;
                            text = "";
                            nextCase = 29;
                            continue l1;
                        case 29:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 31;
                            text = "";
                            nextCase = 30;
                            continue l1;
                        case 30:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 32;
                            text = "";
                            nextCase = 31;
                            continue l1;
                        case 31:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 33;
                            text = "";
                            nextCase = 32;
                            continue l1;
                        case 32:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 34;
                            text = "";
                            nextCase = 33;
                            continue l1;
                        case 33:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 35;
                            text = "";
                            nextCase = 34;
                            continue l1;
                        case 34:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 36;
                            text = "";
                            nextCase = 35;
                            continue l1;
                        case 35:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 37;
                            text = "";
                            nextCase = 36;
                            continue l1;
                        case 36:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 38;
                            text = "";
                            nextCase = 37;
                            continue l1;
                        case 37:
                            // The last case stores index 38 and only then publishes the array and
                            // sets `TAG`, so no reader sees a partly filled table.
                            tableRef[index] = value;
                            stringTable = table;
                            TAG = StateFileStore.class.getSimpleName();
                            break l1;
                        default:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 1;
                            text = "";
                            nextCase = 0;
                            continue l1;
                    }
                }
                flag = 0;
            }
        }
    }

    /**
     * Fills all fields in order: defaults, then one of two early returns, then the records, the
     * content file, the timestamp rule, and finally the two stored sets. Every path assigns both
     * final fields `cacheFile` and `blocked` exactly once.
     */
    public StateFileStore(Context context, CacheConfig config, boolean isMainProcess, boolean debugMode) {
        boolean verbose = Apptimize.controlFlag;
        // Defaults are set before the early returns so the non-final fields have known values on
        // every path.
        this.processName = "";
        this.primaryRecord = null;
        this.secondaryRecord = null;
        this.cachedContent = null;
        this.pending = false;
        this.hasUpdate = false;
        this.appContext = context.getApplicationContext();
        this.debugMode = debugMode;
        // A secondary process outside debug mode gets no file and starts pending. For example,
        // `isMainProcess=false` and `debugMode=false` give `isActive()` false and `log` returning
        // true.
        if (!debugMode && !isMainProcess) {
            this.cacheFile = null;
            this.blocked = false;
            this.cachedContent = null;
            this.hasUpdate = false;
            this.pending = true;
            return;
        }
        // Below API 14 the state is the same as for a secondary process, and the platform level is
        // also reported as unsupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.cacheFile = null;
            this.blocked = false;
            this.cachedContent = null;
            this.hasUpdate = false;
            this.pending = true;
            Apptimize.reportUnsupported(stringTable[4]);
            return;
        }
        if (isMainProcess) {
            // Finds this process's name by matching its pid against the running processes. Any
            // exception, for example a null list, is swallowed and leaves the name empty, so the
            // default file names are used.
            try {
                int pid = android.os.Process.myPid();
                ActivityManager am = (ActivityManager) context.getSystemService(stringTable[10]);
                Iterator<ActivityManager.RunningAppProcessInfo> iterator = am.getRunningAppProcesses().iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    ActivityManager.RunningAppProcessInfo pi = iterator.next();
                    if (pi.pid != pid) {
                        continue;
                    }
                    this.processName = pi.processName;
                    if (!verbose) {
                        break;
                    }
                    Logger.flowCounter++;
                } while (!verbose);
            } catch (Exception e) {
            }
        }
        // The record names depend on `processName`, so the lookup above must run before these
        // reads.
        this.primaryRecord = CacheFiles.consumeRecord(context, config, buildPrimaryName());
        if (this.primaryRecord != null) {
            Logger.debug(TAG, stringTable[7] + this.primaryRecord.getTimestamp().getTime() + " " + this.primaryRecord.getTimestamp() + stringTable[5] + this.primaryRecord.getMessage());
        }
        this.secondaryRecord = CacheFiles.readRecord(context, config, buildSecondaryName());
        if (this.secondaryRecord != null) {
            Logger.debug(TAG, stringTable[9] + this.secondaryRecord.getTimestamp().getTime() + " " + this.secondaryRecord.getTimestamp());
        }
        // Disk reads are allowed here only for the file read; the old policy is restored in
        // `finally` even if the read throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            this.cacheFile = new File(context.getCacheDir(), buildFileName());
            this.cachedContent = readContent();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        // Content left in the file records the current key, and the file is then deleted so the
        // next start does not pick up the same content again.
        if (this.cachedContent != null) {
            recordCurrentKey();
            this.cacheFile.delete();
        }
        // A non-empty primary message whose first split element matches a fixed table entry
        // replaces `cachedContent` with another table entry and records the key. This runs even
        // when the file content was already set.
        if (this.primaryRecord != null && this.primaryRecord.getMessage() != null && this.primaryRecord.getMessage().length() > 0) {
            String[] parts = this.primaryRecord.getMessage().split("");
            if (parts.length > 0 && parts[0].equals(stringTable[11])) {
                this.cachedContent = stringTable[12];
                recordCurrentKey();
            }
        }
        // Primary record dated before, or less than a minute after, the secondary one.
        if (this.cachedContent == null && this.primaryRecord != null && this.secondaryRecord != null && this.primaryRecord.getTimestamp().getTime() < this.secondaryRecord.getTimestamp().getTime() + 60000) {
            // Example: a secondary record at 1,000,000 ms and a primary one at 1,059,999 ms
            // qualify, because 1,059,999 < 1,060,000; at 1,060,000 ms they do not.
            this.cachedContent = stringTable[6];
            recordCurrentKey();
        }
        // Membership is tested against the set as stored now, so keys added by `recordCurrentKey`
        // above count only if they were stored under the key read here.
        Set<String> blockedStores = loadSet(stringTable[8]);
        this.blocked = blockedStores.contains(MapUtil.currentKey());
        Logger.debug(TAG, stringTable[3] + this.blocked + stringTable[14] + blockedStores);
        // Pending starts true exactly when the current key is in this second stored set, and
        // `hasUpdate` then selects the key-specific log prefix.
        Set<String> pendingStores = loadSet(stringTable[13]);
        this.hasUpdate = pendingStores.contains(MapUtil.currentKey());
        this.pending = this.hasUpdate;
    }

    /**
     * Returns null when the file is missing, and also when reading fails. An empty file is one
     * such failure: `Scanner.next` finds no token and throws, the exception is logged, and null is
     * returned. Otherwise it returns the first token found with the table's delimiter.
     */
    public String readContent() {
        if (!this.cacheFile.exists()) {
            return null;
        }
        Scanner s = null;
        String contentFile = null;
        try {
            s = new Scanner(this.cacheFile, stringTable[32]);
            contentFile = s.useDelimiter(stringTable[30]).next();
        } catch (Exception ex) {
            Logger.debug(TAG, stringTable[31] + ex);
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return contentFile;
    }

    /**
     * Adds the current key to a stored set and writes the set back as a JSON array. Because it is
     * a set, recording the same key twice leaves one entry. It also logs the content that led
     * here, so it is called after `cachedContent` is set.
     */
    private void recordCurrentKey() {
        String currentKey = MapUtil.currentKey();
        Logger.info(TAG, stringTable[26] + this.cachedContent);
        Set<String> blockedStores = loadSet(stringTable[27]);
        blockedStores.add(currentKey);
        saveValue(stringTable[28], new JSONArray(blockedStores).toString());
    }

    /**
     * Stores the second parsed set as a JSON array. It then checks the first set, which is not
     * stored here, for the current key, and that check runs in `finally` even if storing throws.
     */
    public void mergeFromJson(JSONObject config) {
        Set<String> blocked = parseSet(config, stringTable[2]);
        try {
            Set<String> pending = parseSet(config, stringTable[0]);
            saveValue(stringTable[1], new JSONArray(pending).toString());
        } finally {
            if (blocked.contains(MapUtil.currentKey())) {
                boolean alreadyPending = false;
                // The lock makes checking and setting `pending` one step, so only the call that
                // flips it from false to true reports the remote disable.
                synchronized (this) {
                    if (this.pending) {
                        alreadyPending = true;
                    }
                    this.pending = true;
                    this.hasUpdate = true;
                }
                // The callback runs outside the lock. Example: with `pending` false the first
                // matching call triggers it; a second matching call finds `pending` true and skips
                // it.
                if (!alreadyPending) {
                    Apptimize.onRemoteDisable();
                }
            }
        }
    }

    /**
     * The name joins a table prefix, the process name when known, and the current key, so each
     * process and key pair gets its own file.
     */
    private String buildFileName() {
        return this.processName.equals("") ? stringTable[17] + MapUtil.currentKey() : stringTable[18] + this.processName + "" + MapUtil.currentKey();
    }

    private String buildPrimaryName() {
        // With an empty process name it uses the shared default name; otherwise the process name
        // is appended to a different prefix.
        return this.processName.equals("") ? stringTable[16] : stringTable[15] + this.processName;
    }

    private String buildSecondaryName() {
        return this.processName.equals("") ? stringTable[34] : stringTable[33] + this.processName;
    }

    public synchronized boolean getPending() {
        return this.pending;
    }

    public String getCachePath(Context context) {
        // Builds the path from the same name as the primary record read in the constructor.
        return CacheFiles.getRecordFile(context, buildPrimaryName()).getAbsolutePath();
    }

    public synchronized void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * While pending, adds a prefix, logs the message at a level mapped from `logLevel`, and
     * returns true; when not pending it returns false and logs nothing.
     */
    public boolean log(ApptimizeOptions.LogLevel logLevel, String tag, String message) {
        boolean verbose = Apptimize.controlFlag;
        if (getPending()) {
            // `hasUpdate` wins over `debugMode`: the prefix names the current key; otherwise debug
            // mode and normal mode each get their own fixed prefix.
            String prefix = hasUpdate ? stringTable[22] + MapUtil.currentKey() + stringTable[20] : this.debugMode ? stringTable[19] : stringTable[21];
            if (verbose) {
                prefix = stringTable[21];
            }
            String msg = prefix + message;
            // `LogLevelMap.byOrdinal` turns the enum ordinal into cases 1 to 5. A level it maps to
            // anything else takes the default branch and returns true without logging.
            switch (LogLevelMap.byOrdinal[logLevel.ordinal()]) {
                case 1:
                    Logger.verbose(tag, msg);
                    if (!verbose) {
                        return true;
                    }
                case 2:
                    Logger.debug(tag, msg);
                    if (!verbose) {
                        return true;
                    }
                case 3:
                    Logger.info(tag, msg);
                    if (!verbose) {
                        return true;
                    }
                case 4:
                    Logger.warn(tag, msg);
                    if (!verbose) {
                        return true;
                    }
                    Logger.error(tag, msg);
                    return true;
                case 5:
                    Logger.error(tag, msg);
                    return true;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns false if opening, writing, flushing or closing the file throws an `IOException`. A
     * failed close returns false even after a complete write, because a return in `finally`
     * replaces the pending `true`.
     */
    public synchronized boolean writeContent(String content) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream s = null;
        try {
            try {
                s = new FileOutputStream(this.cacheFile);
                // The bytes use the charset named by the table entry; an unsupported name throws
                // an `UnsupportedEncodingException`, which is an `IOException` and gives false.
                byte[] bytes = content.getBytes(stringTable[38]);
                s.write(bytes, 0, bytes.length);
                s.flush();
            } catch (IOException e2) {
                return false;
            } finally {
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e3) {
                        return false;
                    }
                }
            }
            return true;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * The result of `delete` is ignored, so a missing file is not an error; the thread policy is
     * restored on both the normal and the throwing path.
     */
    public synchronized void deleteCacheFile() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            this.cacheFile.delete();
            StrictMode.setThreadPolicy(oldPolicy);
        } catch (Throwable th) {
            StrictMode.setThreadPolicy(oldPolicy);
            throw th;
        }
    }

    public synchronized boolean isActive() {
        // Example: `blocked` false and `pending` true give false; only false and false give true.
        return !this.blocked && !this.pending;
    }

    /**
     * Returns a new mutable set each time, empty when the key is absent. If parsing throws, the
     * error is logged, and the set keeps any strings added before the failure. It shares the
     * instance lock with the pending accessors.
     */
    private synchronized Set<String> loadSet(String key) {
        Set<String> result;
        boolean verbose = Apptimize.controlFlag;
        result = new HashSet<>();
        String sJson = PreferenceStore.getInstance().getString(this.appContext, key, null);
        if (sJson != null) {
            try {
                JSONArray jArray = new JSONArray(sJson);
                for (int i = 0; i != jArray.length(); i++) {
                    result.add(jArray.getString(i));
                    if (verbose) {
                        break;
                    }
                }
            } catch (JSONException e) {
                Logger.error(TAG, stringTable[35], e);
            }
        }
        return result;
    }

    private synchronized void saveValue(String key, String value) {
        PreferenceStore.getInstance().putString(this.appContext, key, value);
    }

    /**
     * Missing or non-array entries give an empty set, since `optJSONArray` returns null for them.
     * A non-string element is logged and skipped, so one bad element does not stop the rest.
     */
    private static Set<String> parseSet(JSONObject jo, String name) {
        boolean verbose = Apptimize.controlFlag;
        Set<String> lChanges = new HashSet<>();
        JSONArray jaPath = jo.optJSONArray(name);
        if (jaPath != null) {
            for (int i = 0; i != jaPath.length(); i++) {
                try {
                    lChanges.add(jaPath.getString(i));
                } catch (JSONException e) {
                    Logger.error(TAG, stringTable[29], e);
                }
                if (verbose) {
                    break;
                }
            }
        }
        return lChanges;
    }

    /**
     * Sends up to three reports, in order: the crash record, the content that disabled the SDK,
     * and a plain disabled report for a blocked key.
     */
    public void reportTo(CacheConfig config) {
        if (this.primaryRecord != null) {
            Map<String, Object> args = new HashMap<>();
            // The message goes into the details only when non-empty; an empty or null message
            // still sends the crash report with no details.
            if (this.primaryRecord.getMessage() != null && this.primaryRecord.getMessage().length() > 0) {
                args.put(stringTable[36], this.primaryRecord.getMessage());
            }
            config.getReporter().reportWithDetails(ErrorCode.CRASH_REPORT, args);
            // Clearing the record makes a second `reportTo` call skip the crash report.
            this.primaryRecord = null;
        }
        if (this.cachedContent != null && this.cachedContent.length() != 0) {
            Map<String, Object> args2 = new HashMap<>();
            args2.put(stringTable[37], this.cachedContent);
            config.getReporter().reportWithDetails(ErrorCode.SDK_DISABLED, args2);
            // When the flag is off it returns here, so a blocked key does not add a second
            // disabled report after the one with content.
            if (!Apptimize.controlFlag) {
                return;
            }
        }
        if (this.blocked) {
            config.getReporter().report(ErrorCode.SDK_DISABLED);
        }
    }

    /**
     * Static, so it needs no instance. `listFiles` returns null when the directory is missing or
     * cannot be listed, and the loop is then skipped. Each file whose name starts with one of
     * three table prefixes is passed to `consumeRecord`, and the results are dropped.
     */
    public static void cleanupStaleFiles(Context context, CacheConfig config) {
        boolean verbose = Apptimize.controlFlag;
        File[] toDelete = CacheFiles.getRecordDirectory(context).listFiles();
        if (toDelete != null && toDelete.length > 0) {
            for (File file : toDelete) {
                if (file.getName().startsWith(stringTable[23]) || file.getName().startsWith(stringTable[25]) || file.getName().startsWith(stringTable[24])) {
                    CacheFiles.consumeRecord(context, config, file.getName());
                }
                if (verbose) {
                    return;
                }
            }
        }
    }
}
