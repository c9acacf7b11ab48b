/*
 * Static helpers report on the running Android app and device: stored preference values, the
 * foreground activity, the process name, the CPU ABI, device details and the signing certificate
 * and license-key checks. Text constants are read by index from the `strings` table, which the
 * static initializer at the end of the class fills before any method can run. The signature result
 * and the CPU ABI are computed once and cached in static fields. `verifyKey` blocks the calling
 * thread on a background task and records success in the preference store. The process and package
 * queries go through `PackageManager` and `ActivityManager` and fall back to empty strings or
 * fixed booleans when a lookup fails.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for getting access to the state of the application
 */
public class AppEnvironment {
    /**
     * Used as the log tag for every `Logger` call in this class.
     */
    public static final String className = AppEnvironment.class.getSimpleName();

    /**
     * Caches the result of `getCpuAbi`; null means the ABI has not been read yet.
     */
    private static String cpuAbi = null;

    /**
     * Tri-state cache for `isSignatureValid`: null until the first check, then the fixed result
     * for the life of the process.
     */
    private static Boolean signatureValid = null;

    /**
     * Returns the preference stored under `strings[2]`. When that preference is absent, it runs a
     * `StoredValueInitializer` inside a store edit, passing the same `AtomicReference`, so
     * whatever the initializer puts there is what gets returned. The application context is used
     * so that an activity context is not held by the store.
     */
    public static String fetchOrCacheValue (final Context context, final CacheConfig apptimizeContext) {
        final Context appContext = context.getApplicationContext();

        final AtomicReference<String> value = new AtomicReference<>(null);

        value.set(PreferenceStore.getInstance().getString(appContext, strings[2], null));
        if (value.get() == null) {
            PreferenceStore.getInstance().edit(appContext, new StoredValueInitializer(value));
        }

        return value.get();
    }

    /**
     * Reads the preference under key `strings[38]` and returns null when nothing is stored;
     * `storeUserId` hands its write to `StoredValueWriter` inside a store edit.
     */
    public static String getStoredUserId (final Context context) {
        return PreferenceStore.getInstance().getString(context, strings[38], null);
    }

    public static void storeUserId(Context context, String userId) {
        PreferenceStore.getInstance().edit(context, new StoredValueWriter(userId));
    }

    /**
     * `Looper.myLooper()` is null on a thread that has no looper, so such threads compare unequal
     * and this returns false.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Returns false when `findActivity` cannot resolve an activity, as well as when the resolved
     * activity lacks focus.
     */
    public static boolean hasWindowFocus(final Context context) {
        Activity activity = findActivity(context);
        return (activity != null && activity.hasWindowFocus());
    }

    /**
     * First tries the context itself and then one level of `ContextWrapper` base context. Deeper
     * wrapper chains fall through to the reflective search below. That search returns null on an
     * empty or missing record map, and also when no record has its flag cleared.
     */
    public static Activity findActivity(final Context context) {
        if (context instanceof Activity) {
            return (Activity)context;
        }
        else if (context instanceof ContextWrapper) {
            final Context baseContext = ((ContextWrapper)context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity)baseContext;
            }
        }

        try {
            // Loads a class by name, calls its static no-argument method `strings[15]` to get an
            // instance, and reads that instance's private field `strings[17]`.
            final Class activityThreadClass = Class.forName(strings[11]);
            final Object activityThread = activityThreadClass.getMethod(strings[15]).invoke(null);
            final Field activitiesField = activityThreadClass.getDeclaredField(strings[17]);

            // `setAccessible` is needed because the field is read even though it is not public.
            activitiesField.setAccessible(true);
            final Object activities = activitiesField.get(activityThread);
            if (activities == null) {
                return null;
            }
            final Map<?, ?> activityRecords = (Map<?, ?>)activities;
            // Walks the record map in its iteration order and returns the activity of the first
            // record whose boolean field `strings[14]` is false. `getDeclaredField` looks only at
            // the record's own runtime class, not its superclasses.
            for (final Object activityRecord : activityRecords.values()) {
                final Class activityRecordClass = activityRecord.getClass();
                final Field pausedField = activityRecordClass.getDeclaredField(strings[14]);
                pausedField.setAccessible(true);

                if (!pausedField.getBoolean(activityRecord)) {
                    final Field activityField = activityRecordClass.getDeclaredField(strings[20]);
                    activityField.setAccessible(true);

                    return (Activity)activityField.get(activityRecord);
                }
            }
        }
        catch (final ClassNotFoundException e) {
            // Each reflective failure is logged and then falls through to the null return, so
            // callers never see these exceptions.
            Logger.error(className, strings[12], e);
        }
        catch (final IllegalAccessException e) {
            Logger.error(className, strings[13], e);
        }
        catch (final InvocationTargetException e) {
            Logger.error(className, strings[18], e);
        }
        catch (final NoSuchFieldException e) {
            Logger.error(className, strings[10], e);
        }
        catch (final NoSuchMethodException e) {
            Logger.error(className, strings[16], e);
        }
        catch (final ClassCastException e) {
            Logger.error(className, strings[19], e);
        }

        return null;
    }
    
    /**
     * Three one-character strings taken from the table in the static initializer; every one of
     * them must appear in a certificate subject for `checkSignature` to accept it.
     */
    private static final Set<String> signatureChars;

    /**
     * Synchronized so the first computation runs only once even if threads race. A false result is
     * cached as well. The `apptimizeContext` passed on the first call is the only one that
     * `checkSignature` ever sees.
     */
    public static synchronized boolean isSignatureValid(final Context context, final CacheConfig apptimizeContext) {
        if (signatureValid == null) {
            signatureValid = checkSignature(context, apptimizeContext);
        }

        return signatureValid;
    }

    /**
     * Accepts a debuggable app immediately. Otherwise it parses each signing certificate and
     * accepts the first one whose subject name contains all of `signatureChars`. Package lookup or
     * certificate factory failures return false, while a certificate that fails to parse is logged
     * and skipped. If no certificate matches, or the package has no signatures, the result is
     * false.
     */
    private static boolean checkSignature(final Context context, final CacheConfig apptimizeContext) {
        
        ApplicationInfo ai = context.getApplicationInfo();
        if ((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        }
        catch (final PackageManager.NameNotFoundException e) {
            Logger.warn(className, strings[7], e);
            return false;
        }

        CertificateFactory certFactory = null;
        try {
            // The certificate type name comes from `strings[9]`; the parsed result is cast to
            // `X509Certificate` below.
            certFactory = CertificateFactory.getInstance(strings[9]);
        }
        catch (final CertificateException e) {
            Logger.warn(className, strings[8], e);
            return false;
        }
        
        for (final Signature signature : packageInfo.signatures) {
            try {
                final X509Certificate cert = (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));

                // Splitting on the empty pattern breaks the subject name into one-character
                // strings. The set test therefore only checks that each required character occurs
                // somewhere, regardless of order or count.
                final String[] signerSubjectAsArray = cert.getSubjectX500Principal().getName().split("");
                Set<String> signerSubject = new HashSet<String>(Arrays.asList(signerSubjectAsArray));
                
                if (signerSubject.containsAll(signatureChars)) {
                    return true;
                }
                else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
                        apptimizeContext != null) {
                    // Only track signatures for debug versions
                    apptimizeContext.getReporter().track(EventType.CERTIFICATE, new CertificateEvent(cert));
                }
            }
            catch (final CertificateException e) {
                Logger.debug(className, strings[6], e);
            }
        }

        return false;
    }

    /**
     * Uses the configured name when set. Otherwise it joins `Build.MODEL`, a space and the first
     * six characters of `uniqueId`; for example, model `X100` with id `a1b2c3d4` gives `X100
     * a1b2c3`. A `uniqueId` shorter than six characters throws `StringIndexOutOfBoundsException`.
     */
    public static String getDeviceName(final ApptimizeOptions options, final String uniqueId) {
        String deviceName;
        if (options.getDeviceName() != null) {
            deviceName = options.getDeviceName();
        }
        else {
            deviceName = Build.MODEL + " " + uniqueId.substring(0, 6);
        }

        return deviceName;
    }

    /**
     * Builds a five-entry JSON object of fixed values, the OS release, the backup flag and the app
     * version name. A `JSONException` is rethrown unchecked, so callers need no checked handling.
     */
    public static JSONObject buildDeviceInfo(final Context context, final boolean allowBackupFile) {
        final JSONObject deviceInfo = new JSONObject();
        
        try {
            deviceInfo.put(strings[34], strings[35]);
            deviceInfo.put(strings[33], strings[31]);
            deviceInfo.put(strings[37], Build.VERSION.RELEASE);
            deviceInfo.put(strings[32], allowBackupFile);
            deviceInfo.put(strings[36], getVersionName(context));
        }
        catch (final JSONException e) {
            throw new RuntimeException(e);
        }
        
        return deviceInfo;
    }

    /**
     * Caches the device's primary ABI. Below Lollipop it uses the single `Build.CPU_ABI`; from
     * Lollipop on it takes the first entry of `SUPPORTED_ABIS`, which lists the preferred ABI
     * first.
     */
    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.CPU_ABI;
        }
        else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }

        return cpuAbi;
    }

    /**
     * True only when the ABI starts with `strings[28]`, is not exactly `strings[29]`, and `isX86`
     * is false. All three checks read the same cached ABI.
     */
    public static boolean isArm() {
        final String cpuAbi = getCpuAbi();

        if (cpuAbi.startsWith(strings[28])) {
            if (cpuAbi.equals(strings[29]) || isX86()) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * True when the ABI equals `strings[0]` or starts with `strings[1]`.
     */
    public static boolean isX86() {
        final String cpuAbi = getCpuAbi();

        if (cpuAbi.equals(strings[0]) || cpuAbi.startsWith(strings[1])) {
            return true;
        }

        return false;
    }

    public static boolean is64Bit() {
        final String cpuAbi = getCpuAbi();
        // Decides by the ABI's suffix alone.
        return cpuAbi.endsWith(strings[5]);
    }

    public static boolean isArmV7() {
        final String cpuAbi = getCpuAbi();

        // Exact match against `strings[30]`, so a prefix or variant of that name does not count.
        return cpuAbi.equals(strings[30]);
    }

    /**
     * Creates a config; from API level 14 on it is filled in by the config loader.
     *
     * @param context the context, may not be null
     * @return a config object with the correct settings parameters.
     */
    public static LicenseConfig createConfig(Context context) {
        // The key field is set through the generated accessor before loading, so `config` has a
        // defined value even when the early return below skips the loader.
        final LicenseConfig config = new LicenseConfig();

        LicenseConfig._access$002(config, "");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return config;
        }

        // On API 14 and above, `ConfigLoader` fills the config and its return value is used as the
        // result.
        return ConfigLoader.load(context, config);
    }

    /**
     * Verifies that a given key ends with the start of the configured license key and passes the background
     * verification task.
     *
     * @param context the context to check inside of
     * @param key     the key to verify
     * @return true if the key should be considered 'verified', false otherwise.
     */
    public static boolean verifyKey(final Context context, final String key, final LicenseConfig config, final OperatingSystem opSystem, final CacheConfig apptimizeContext) {
        // A stored true under `strings[41]` skips every check below and reports the key as
        // verified.
        if (PreferenceStore.getInstance().getBoolean(context, strings[41], false)) {
            Logger.info(className, strings[39]);
            return true;
        }

        // The key must end with the first 12 characters of the configured license key. With
        // license `ABCDEFGHIJKLMNOP`, the key `zzABCDEFGHIJKL` passes this step, and a license
        // shorter than 12 characters always fails here.
        final String licenseKey = LicenseConfig._access$000(config);

        if (licenseKey.length() < 12 || !key.endsWith(licenseKey.substring(0, 12))) {
            return false;
        }

        // Shared with the task; it starts false, so the method reports failure unless the task
        // sets it to true.
        AtomicBoolean result = new AtomicBoolean(false);

        // Blocks the calling thread until the background task finishes. Interruption restores the
        // thread's interrupt flag before rethrowing unchecked, and a failure inside the task is
        // also rethrown unchecked.
        Future future = ExecutorHolder.backgroundExecutor.submit(new KeyVerificationTask(licenseKey, opSystem, context, apptimizeContext, result));
        // Wait for the verification task to finish
        try {
            future.get();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (final ExecutionException e) {
            throw new RuntimeException(e);
        }

        if (result.get()) {
            // Records success in the preference store under `strings[42]`.
            PreferenceStore.getInstance().putBoolean(context, strings[42], true);
            return true;
        }
        else {
            Logger.info(className, strings[40]);
            return false;
        }
    }

    /**
     * Compares the manifest's application process name with the live name from `getProcessName`.
     * When the live name cannot be found, that method returns an empty string, and a package
     * lookup failure returns false.
     */
    public static boolean isMainProcess (final Context context) {
        try {
            final PackageManager manager = context.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.applicationInfo.processName.equals(getProcessName(context));
        }
        catch (final PackageManager.NameNotFoundException e) {
            Logger.error(className, strings[43]);
            return false;
        }
    }

    /**
     * True as soon as one declared activity runs under a process name different from the
     * application's. A failed package lookup also returns true, so callers treat an unknown layout
     * as having such an activity.
     */
    public static boolean hasExternalActivity (final Context context) {
        try {
            final PackageManager manager = context.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            for (final ActivityInfo activityInfo : info.activities) {
                if (!activityInfo.processName.equals(info.applicationInfo.processName)) {
                    return true;
                }
            }

            return false;
        }
        catch (final PackageManager.NameNotFoundException e) {
            Logger.error(className, strings[21]);
            return true;
        }
    }

    /**
     * Finds this process's entry in the running-process list by matching `myPid()`. It returns an
     * empty string rather than null when the list is null or has no matching pid, so callers can
     * compare the result without a null check.
     */
    public static String getProcessName(final Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(strings[23]);
        final List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();

        if (runningProcesses == null) {
            Logger.verbose(className, strings[24]);
            return "";
        }

        for (final ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {

            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        Logger.verbose(className, strings[22]);
        return "";

    }

    /**
     * Returns the process name declared for the service whose class name equals `serviceClass`
     * exactly. Null package info, a null service list, no match and a failed lookup all return an
     * empty string.
     */
    public static String getServiceProcessName(final Context context, final String serviceClass) {
        try {
            final PackageManager manager = context.getPackageManager();
            final PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);

            if (packageInfo != null && packageInfo.services != null) {
                for (final ServiceInfo info : packageInfo.services) {

                    if (info.name != null && info.name.equals(serviceClass)) {
                        return info.processName;
                    }
                }
            }
            Logger.verbose(className, strings[27] + serviceClass + strings[25]);
            return "";
        }
        catch (final PackageManager.NameNotFoundException e) {
            Logger.error(className, strings[26]);
            return "";
        }
    }

    /**
     * Returns the manifest `versionName`, which may itself be null. A failed lookup returns the
     * fixed fallback `strings[4]`.
     */
    public static String getVersionName(final Context context) {
        try {
            final PackageManager manager = context.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        }
        catch (final PackageManager.NameNotFoundException e) {
            Logger.error(className, strings[3], e);
            return strings[4];
        }
    }

    /**
     * Capitalizes only the first letter of the manufacturer and appends the model; for example,
     * `acme` and `X1` give `Acme X1`. An empty manufacturer string would throw at `charAt(0)`.
     */
    public static String getDeviceModelName() {
        String manufacturer = android.os.Build.MANUFACTURER; //Not necessarily capitalized, so we adjust it
        if(Character.isLowerCase(manufacturer.charAt(0))) {
            String firstLetter = String.valueOf(Character.toUpperCase(manufacturer.charAt(0)));
            String remainder = manufacturer.substring(1);
            manufacturer = firstLetter + remainder;
        }
        return manufacturer + " " + android.os.Build.MODEL;
    }

    public static String getSdkVersion()
    {
        // Returns the decimal API level, for example 21 becomes `"21"`.
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled (final Activity activity) {
        // Checks for the annotation on the activity's runtime class; a null activity gives false.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    /**
     * The 47-entry text table that every method indexes; it is assigned once in the static block
     * below.
     */
    private static final String[] strings;
    static {
        // `scrambledStrings` and `unscrambledStrings` are the same array, so each write through
        // one is visible through the other.
        String[] unscrambledStrings = new String[47];
        String[] scrambledStrings = unscrambledStrings;
        String scrambledString = "";
        // The loop is a state machine: `string_id` starts at -1, so the first pass takes the
        // default branch and fills slot 0, and each later pass fills the next slot.
        int string_id = -1;
        while (true) {
            int next_string_id = string_id;
            char[] string_array = scrambledString.toCharArray();
            boolean keep_looping = string_array.length > 1;
            // XORs each character with a key that repeats every five characters. Both branches of
            // the condition are the same bound, so every character is processed.
            for (int char_id = 0; keep_looping ? char_id < string_array.length : char_id < string_array.length; char_id += 1) {
                int keyByte;
                switch (char_id % 5) {
                    case 0:
                        keyByte = 'X';
                        break;
                    case 1:
                        keyByte = '\'';
                        break;
                    case 2:
                        keyByte = 'v';
                        break;
                    case 3:
                        keyByte = 't';
                        break;
                    default:
                        keyByte = '\"';
                        break;
                }
                string_array[char_id] = (char)(string_array[char_id] ^ keyByte);
            }
            // Interning makes equal entries share a single `String` instance.
            String unscrambledString = new String(string_array).intern();
            switch(next_string_id) {
                case 0:
                    scrambledStrings[1] = unscrambledString;
                    scrambledString = "";
                    string_id = 1;
                    continue;
                case 1:
                    scrambledStrings[2] = unscrambledString;
                    scrambledString = "";
                    string_id = 2;
                    continue;
                case 2:
                    scrambledStrings[3] = unscrambledString;
                    scrambledString = "";
                    string_id = 3;
                    continue;
                case 3:
                    scrambledStrings[4] = unscrambledString;
                    scrambledString = "";
                    string_id = 4;
                    continue;
                case 4:
                    scrambledStrings[5] = unscrambledString;
                    scrambledString = "";
                    string_id = 5;
                    continue;
                case 5:
                    scrambledStrings[6] = unscrambledString;
                    scrambledString = "";
                    string_id = 6;
                    continue;
                case 6:
                    scrambledStrings[7] = unscrambledString;
                    scrambledString = "";
                    string_id = 7;
                    continue;
                case 7:
                    scrambledStrings[8] = unscrambledString;
                    scrambledString = "";
                    string_id = 8;
                    continue;
                case 8:
                    scrambledStrings[9] = unscrambledString;
                    scrambledString = "";
                    string_id = 9;
                    continue;
                case 9:
                    scrambledStrings[10] = unscrambledString;
                    scrambledString = "";
                    string_id = 10;
                    continue;
                case 10:
                    scrambledStrings[11] = unscrambledString;
                    scrambledString = "";
                    string_id = 11;
                    continue;
                case 11:
                    scrambledStrings[12] = unscrambledString;
                    scrambledString = "";
                    string_id = 12;
                    continue;
                case 12:
                    scrambledStrings[13] = unscrambledString;
                    scrambledString = "";
                    string_id = 13;
                    continue;
                case 13:
                    scrambledStrings[14] = unscrambledString;
                    scrambledString = "";
                    string_id = 14;
                    continue;
                case 14:
                    scrambledStrings[15] = unscrambledString;
                    scrambledString = "";
                    string_id = 15;
                    continue;
                case 15:
                    scrambledStrings[16] = unscrambledString;
                    scrambledString = "";
                    string_id = 16;
                    continue;
                case 16:
                    scrambledStrings[17] = unscrambledString;
                    scrambledString = "";
                    string_id = 17;
                    continue;
                case 17:
                    scrambledStrings[18] = unscrambledString;
                    scrambledString = "";
                    string_id = 18;
                    continue;
                case 18:
                    scrambledStrings[19] = unscrambledString;
                    scrambledString = "";
                    string_id = 19;
                    continue;
                case 19:
                    scrambledStrings[20] = unscrambledString;
                    scrambledString = "";
                    string_id = 20;
                    continue;
                case 20:
                    scrambledStrings[21] = unscrambledString;
                    scrambledString = "";
                    string_id = 21;
                    continue;
                case 21:
                    scrambledStrings[22] = unscrambledString;
                    scrambledString = "";
                    string_id = 22;
                    continue;
                case 22:
                    scrambledStrings[23] = unscrambledString;
                    scrambledString = "";
                    string_id = 23;
                    continue;
                case 23:
                    scrambledStrings[24] = unscrambledString;
                    scrambledString = "";
                    string_id = 24;
                    continue;
                case 24:
                    scrambledStrings[25] = unscrambledString;
                    scrambledString = "";
                    string_id = 25;
                    continue;
                case 25:
                    scrambledStrings[26] = unscrambledString;
                    scrambledString = "";
                    string_id = 26;
                    continue;
                case 26:
                    scrambledStrings[27] = unscrambledString;
                    scrambledString = "";
                    string_id = 27;
                    continue;
                case 27:
                    scrambledStrings[28] = unscrambledString;
                    scrambledString = "";
                    string_id = 28;
                    continue;
                case 28:
                    scrambledStrings[29] = unscrambledString;
                    scrambledString = "";
                    string_id = 29;
                    continue;
                case 29:
                    scrambledStrings[30] = unscrambledString;
                    scrambledString = "";
                    string_id = 30;
                    continue;
                case 30:
                    scrambledStrings[31] = unscrambledString;
                    scrambledString = "";
                    string_id = 31;
                    continue;
                case 31:
                    scrambledStrings[32] = unscrambledString;
                    scrambledString = "";
                    string_id = 32;
                    continue;
                case 32:
                    scrambledStrings[33] = unscrambledString;
                    scrambledString = "";
                    string_id = 33;
                    continue;
                case 33:
                    scrambledStrings[34] = unscrambledString;
                    scrambledString = "";
                    string_id = 34;
                    continue;
                case 34:
                    scrambledStrings[35] = unscrambledString;
                    scrambledString = "";
                    string_id = 35;
                    continue;
                case 35:
                    scrambledStrings[36] = unscrambledString;
                    scrambledString = "";
                    string_id = 36;
                    continue;
                case 36:
                    scrambledStrings[37] = unscrambledString;
                    scrambledString = "";
                    string_id = 37;
                    continue;
                case 37:
                    scrambledStrings[38] = unscrambledString;
                    scrambledString = "";
                    string_id = 38;
                    continue;
                case 38:
                    scrambledStrings[39] = unscrambledString;
                    scrambledString = "";
                    string_id = 39;
                    continue;
                case 39:
                    scrambledStrings[40] = unscrambledString;
                    scrambledString = "";
                    string_id = 40;
                    continue;
                case 40:
                    scrambledStrings[41] = unscrambledString;
                    scrambledString = "";
                    string_id = 41;
                    continue;
                case 41:
                    scrambledStrings[42] = unscrambledString;
                    scrambledString = "";
                    string_id = 42;
                    continue;
                case 42:
                    scrambledStrings[43] = unscrambledString;
                    scrambledString = "";
                    string_id = 43;
                    continue;
                case 43:
                    scrambledStrings[44] = unscrambledString;
                    scrambledString = "";
                    string_id = 44;
                    continue;
                case 44:
                    scrambledStrings[45] = unscrambledString;
                    scrambledString = "";
                    string_id = 45;
                    continue;
                case 45:
                    // The last state fills slot 46 and breaks out of the switch; the `break` after
                    // the switch then leaves the loop.
                    scrambledStrings[46] = unscrambledString;
                    break;
                default:
                    // Taken only on the first pass, when `string_id` is still -1.
                    scrambledStrings[0] = unscrambledString;
                    scrambledString = "";
                    string_id = 0;
                    continue;
            }
            break;
        }
        strings = unscrambledStrings;
        // Built only after the table is complete, because it reads slots 44, 45 and 46.
        signatureChars = new HashSet<String>(Arrays.asList(new String[] {strings[45], strings[44], strings[46]}));
    }
}
