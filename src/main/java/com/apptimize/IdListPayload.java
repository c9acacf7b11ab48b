/*
 * Builds a ConfigFlags payload from an id-list source. It keeps the source's ids as an
 * unmodifiable set and copies its timestamp entries into a list. When the body is written, the ids
 * go first. The qualifying entries are then serialized into a JSON array under a decoded key, and
 * the key is left out when no entry qualifies.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class IdListPayload
extends ConfigFlags
{
    /**
     * Filled once in the static initializer and used only as the JSON key for the entries array.
     */
    private static final String arrayKey;

    static {
        arrayKey = decode("");
    }

    // XOR-decodes an obfuscated string constant with a five-character repeating key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int i = 0;
        // Each character is XORed with a key chosen by its index modulo 5, so index 7 uses the
        // case-2 key and index 10 wraps back to the case-0 key.
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning returns the canonical instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
    
    private final Set<Long> ids;
    private final List<TimestampTriple> entries;
    
    public static IdListSourceType<?> createSource() {
        return new IdListSource(Environment.ID_LIST);
    }
    
    protected IdListPayload(final IdListSourceType<?> source) {
        super(source);
        // Copying into a HashSet drops duplicate ids, and the unmodifiable wrapper blocks changes
        // through this field.
        this.ids = Collections.unmodifiableSet(new HashSet<Long>(IdListSourceType.getIds(source)));
        // The entries are copied in the order the source returns them, which is the order they are
        // written in.
        this.entries = new ArrayList<TimestampTriple>(IdListSourceType.getEntries(source));
    }
    
    @Override
    protected void writeBody(final JSONObject obj) {
        final int flag = ConfigFlags.controlFlag;
        this.writeIds(obj);
        final JSONArray jsonArray = new JSONArray();
        for (final TimestampTriple timestampTriple : this.entries) {
            // only entries with both an experiment and a variant id are written
            if (timestampTriple.getExperimentId() != -1L && timestampTriple.getVariantId() != -1L) {
                jsonArray.put(timestampTriple.toJson());
            }
            if (flag != 0) {
                break;
            }
        }
        // Adds the array only when it has at least one entry, so no empty array is written.
        if (jsonArray.length() > 0) {
            obj.put(IdListPayload.arrayKey, jsonArray);
        }
    }
    
    @Override
    protected void writeIds(final JSONObject jsonObject) {
        // The array follows HashSet iteration order, which is unspecified, so id order in the
        // output is not stable.
        jsonObject.put("", new JSONArray(this.ids));
    }
}
