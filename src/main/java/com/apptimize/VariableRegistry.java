/*
 * Keeps a process-wide map from each variable's qualified name to the variables registered under
 * it. register and getRegistry are static synchronized and so lock on the class, but getRegistry
 * returns the live map, so reads or writes through it happen outside that lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariableRegistry {
    private static final String logPrefix;
    private static final String simpleName;
    private static final Map<String, List<ApptimizeVar<?>>> registry;

    static {
        logPrefix = decode("");
        simpleName = VariableRegistry.class.getSimpleName();
        registry = new HashMap<>();
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static synchronized Map<String, List<ApptimizeVar<?>>> getRegistry() {
        return registry;
    }

    /**
     * With ConfigFlags.controlValue at zero, a repeated name is logged by its hash and its list
     * kept, while a new name gets an empty list. Defaults are compared with equals, and two null
     * defaults match. Example: registering two variables named x with defaults 1 and 1 returns the
     * first object both times, while defaults 1 and 2 leave both in x's list.
     */
    public static synchronized <T> ApptimizeVar<T> register(ApptimizeVar<T> newVar) {
        int flag = ConfigFlags.controlValue;
        String qualifiedName = VariableAccessor.getQualifiedName(newVar);
        check:
        {
            if (registry.containsKey(qualifiedName)) {
                Logger.info(simpleName, logPrefix + Hashing.hash(qualifiedName));
                if (flag == 0) {
                    break check;
                }
            }
            registry.put(qualifiedName, new ArrayList<>());
        }
        // Reuse an already registered variable with the same default value
        for (ApptimizeVar existing : registry.get(qualifiedName)) {
            Object defaultValue = VariableAccessor.getDefaultValue(newVar);
            if (defaultValue == null) {
                if (VariableAccessor.getDefaultValue(existing) == null) {
                    return existing;
                }
            } else if (defaultValue.equals(VariableAccessor.getDefaultValue(existing))) {
                return existing;
            }
            if (flag != 0) {
                break;
            }
        }
        registry.get(qualifiedName).add(newVar);
        return newVar;
    }
}
