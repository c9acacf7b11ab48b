/*
 * Converts between a JSON object and DrawableStates, a list of state sets, each paired with a
 * drawable. serialize walks every state index and writes its int state set and its drawable, first
 * turned into a bitmap and then encoded by the converter factory codec. deserialize rebuilds a new
 * StateListDrawable from those entries. Entries marked by a boolean field are instead returned as
 * bare state sets. Both directions pass any failure up unchecked through rethrow.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StateListDrawableConverter implements JsonConverter2<JSONObject, DrawableStates> {
    // obfuscated JSON keys
    private static final String[] keys = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };
    private static final String tag = StateListDrawableConverter.class.getSimpleName();
    public static ValueHolder<JSONArray> arrayConverter = new ArrayFieldAdapter(ConverterFactory.imageType);
    private ConverterFactory drawableCodec;

    public StateListDrawableConverter(ConverterSource source) {
        // Encodes drawables during serialize and decodes them during deserialize.
        this.drawableCodec = ConverterFactory.create(source);
    }

    @Override
    public JSONObject serialize(DrawableStates value) {
        try {
            // Read once per call. When it is nonzero, each loop below stops after its first pass.
            int loopGuard = ImageLoader.instanceCount;
            JSONArray drawableStates = new JSONArray();
            try {
                int stateCount = value.getStateCount();
                int dIndex = 0;
                while (dIndex < stateCount) {
                    int[] stateSet = value.getStateSet(dIndex);
                    Drawable stateDrawable = value.getDrawable(dIndex);
                    JSONArray stateArray = new JSONArray();
                    for (int stateValue : stateSet) {
                        stateArray.put(stateValue);
                        if (loopGuard != 0) {
                            break;
                        }
                    }
                    JSONObject jsonDrawableItem = new JSONObject();
                    jsonDrawableItem.put(keys[1], stateArray);
                    // The drawable is stored as an encoded bitmap, so its original drawable type
                    // is not kept in the JSON.
                    jsonDrawableItem.put(keys[2], this.drawableCodec.serialize(BitmapUtils.fromDrawable(stateDrawable)));
                    drawableStates.put(jsonDrawableItem);
                    dIndex++;
                    if (loopGuard != 0) {
                        break;
                    }
                }
            } catch (DrawableLoadException drawableLoadException) {
                // Only a DrawableLoadException raised inside this inner block becomes a
                // ConversionException, with keys[3] as its message.
                throw new ConversionException(keys[3]);
            }
            JSONObject jsonDrawableState = new JSONObject();
            jsonDrawableState.put(keys[0], drawableStates);
            return jsonDrawableState;
        } catch (Throwable throwable) {
            // Any other throwable, including the checked JSONException from org.json, is passed
            // through unchanged.
            throw rethrow(throwable);
        }
    }

    @Override
    public DrawableStates deserialize(JSONObject jsonDrawableState) {
        try {
            int loopGuard = ImageLoader.instanceCount;
            // getJSONArray throws JSONException when the key is missing or does not hold an array.
            JSONArray array = jsonDrawableState.getJSONArray(keys[8]);
            StateListDrawable stateListDrawable = new StateListDrawable();
            List<int[]> states = new ArrayList<int[]>();
            int i = 0;
            while (true) {
                if (i >= array.length()) {
                    break;
                }
                JSONObject stateObject = array.getJSONObject(i);
                // The unwrapped value is cast to a List whose elements must all be Numbers. For
                // example, [1, 2] becomes int[]{1, 2}.
                List<?> stateValues = (List<?>) JsonConverter.unwrapValue(stateObject.getJSONArray(keys[7]));
                int[] stateSet = new int[stateValues.size()];
                int j = 0;
                while (true) {
                    if (j >= stateValues.size()) {
                        break;
                    }
                    // intValue drops any fraction, so 3.9 becomes 3.
                    stateSet[j] = ((Number) stateValues.get(j)).intValue();
                    j++;
                    if (loopGuard != 0) {
                        break;
                    }
                }
                // flagged states are listed instead of being added to the drawable
                boolean flagged = stateObject.has(keys[4]) && stateObject.getBoolean(keys[5]);
                if (flagged) {
                    states.add(stateSet);
                }
                if (!flagged || loopGuard != 0) {
                    // Unflagged entries decode their image from keys[6] and convert it with a null
                    // argument. StateListDrawable uses the first added state set that matches, so
                    // JSON array order sets priority.
                    stateListDrawable.addState(stateSet, drawableCodec.deserialize(stateObject.getJSONObject(keys[6])).toDrawable(null));
                }
                i++;
                if (loopGuard != 0) {
                    break;
                }
            }
            // The first argument is null, followed by the filled drawable and the state sets of
            // the flagged entries.
            return new DrawableStates(null, stateListDrawable, states);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public Class<JSONObject> getJsonClass() {
        // Together with getValueClass, this reports the two types this converter maps between.
        return JSONObject.class;
    }

    @Override
    public Class<DrawableStates> getValueClass() {
        return DrawableStates.class;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T has no runtime check, so the original throwable is
        // thrown as it is. The RuntimeException return type lets callers write throw rethrow(...),
        // and the method never returns normally.
        throw (T) thrown;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each char is XORed with one of five keys chosen by index mod 5, so index 4 uses key 65.
        // The result is interned.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
