/*
 * Checks conversion between org.json objects and plain maps and lists in both directions, the
 * structural equality check on JSON objects, and extraction of a nested object's values by type.
 * Each test builds its input from a JSON literal and compares it with literal expectations, so the
 * tests share no state.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonConverterTest {

    @Test
    public void convertsJsonToMapsAndListsAndBack() throws Exception {
        JSONObject json = new JSONObject("{\"n\":1,\"s\":\"x\",\"z\":null,\"l\":[2,\"y\",{\"b\":true}],\"o\":{\"d\":1.5}}");
        Map<Object, Object> map = JsonConverter.toUntypedMap(json);
        // Whole JSON numbers come back as Long, so 1 is compared with 1L and not with the int 1.
        assertEquals(1L, map.get("n"));
        assertTrue(map.containsKey("z"));
        assertNull(map.get("z"));
        List<?> list = (List<?>) map.get("l");
        // The object nested in the list comes back as a map, so list equality compares it by
        // content.
        assertEquals(Arrays.asList(2L, "y", new HashMap<>(Map.of("b", true))), list);
        assertEquals(Map.of("d", 1.5), map.get("o"));

        // With "z" removed, the expected object below has no entry for it.
        map.remove("z");
        JSONObject back = JsonConverter.toJsonObject(map);
        assertTrue(back.get("l") instanceof JSONArray);
        assertTrue(JsonConverter.jsonEquals(back, new JSONObject("{\"n\":1,\"s\":\"x\",\"l\":[2,\"y\",{\"b\":true}],\"o\":{\"d\":1.5}}")));
        assertFalse(JsonConverter.jsonEquals(back, new JSONObject("{\"n\":2,\"s\":\"x\",\"l\":[2,\"y\",{\"b\":true}],\"o\":{\"d\":1.5}}")));
    }

    @Test
    public void typedMapsKeepOnlyValuesOfTheType() throws Exception {
        JSONObject source = new JSONObject("{\"k\":{\"a\":\"x\",\"b\":2,\"c\":\"y\"}}");
        // Only values of the requested class are kept, so the number under "b" is dropped and two
        // of the three entries remain.
        assertEquals(Map.of("a", "x", "c", "y"), JsonConverter.getTypedMap("k", source, String.class));
        assertTrue(JsonConverter.getTypedMap("missing", source, String.class).isEmpty());
        // toStringMap keeps all three entries, the number included.
        assertEquals(3, JsonConverter.toStringMap(source.getJSONObject("k")).size());
    }
}
