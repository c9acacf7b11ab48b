/*
 * Checks how Condition parses and evaluates, its operator table and its static helpers, and how
 * ExperimentEvent scores a match. Conditions that need a real source are built through Condition's
 * private constructor by reflection. They are evaluated against a context whose user and device
 * attributes vary by test, while its experiments, tags and URL template stay fixed. Some tests
 * assert which exceptions the helpers throw when their pattern or charset names are empty.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConditionTest {

    /**
     * A context with experiment "exp" set to true, a "tags" set holding "a", a "p" entry holding a
     * URL template and the number 7; the first argument is null, and only the user and device maps
     * come from the caller.
     */
    private static EvaluationContext context(Map<String, Object> user, Map<String, Object> device) {
        return new EvaluationContext(null, user, device, Map.of("exp", true), Collections.emptyList(),
                Map.of("tags", Set.of("a")), Map.of("p", "http://host/{id}"), 7);
    }

    @Test
    public void conditionsParsedWithTheEmptyKeysAreUnknown() throws Exception {
        // every key is "", so {} has no operator: the condition is UNKNOWN and decides nothing
        Condition condition = Condition.parse(new JSONObject("{}"), new CacheConfig());
        EvaluationContext context = context(Map.of(), Map.of());
        // An UNKNOWN condition evaluates to null, neither true nor false.
        assertNull(condition.evaluate(context));
        assertEquals("{\"\":\"UNDEFINED\"}", condition.toJson().toString());
        // Without a context its JSON keeps the UNDEFINED operator, but with a context it gives
        // null.
        assertNull(condition.toJson(context));
        assertTrue(condition.getKeys(context).isEmpty());

        List<Condition> conditions = Arrays.asList(condition);
        // A null result counts as not matching, so the condition is in the not-matching set and is
        // left out of the JSON array built with the context.
        assertTrue(Condition.filterMatching(conditions, context).isEmpty());
        assertEquals(Set.of(condition), Condition.filterNotMatching(conditions, context));
        assertEquals("[{\"\":\"UNDEFINED\"}]", Condition.toJsonArray(conditions).toString());
        assertEquals(0, Condition.toJsonArray(conditions, context).length());
    }

    @Test
    public void aStringUnderTheEmptyKeyNamesSeveralSourcesAndIsRefused() throws Exception {
        try {
            // A single key holding a string is refused at parse time with a JSONException.
            Condition.parse(new JSONObject("{\"\":\"EQUALS\"}"), new CacheConfig());
            fail("parsed a condition with several sources");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void operatorsAreReadByNameAndTyped() {
        assertEquals(Operator.ANY_MATCH, Condition.parseOperator("ANY_MATCH"));
        // ANY_MATCH takes a list of scalars, and NOT takes a list of conditions.
        assertEquals(ValueType.SCALAR_LIST, Condition.valueTypeOf(Operator.ANY_MATCH));
        assertEquals(ValueType.CONDITION_LIST, Condition.valueTypeOf(Condition.parseOperator("NOT")));
        // Operator names are matched exactly, so lower-case "equals" gives UNDEFINED, whose value
        // type is UNKNOWN.
        assertEquals(Operator.UNDEFINED, Condition.parseOperator("equals"));
        assertEquals(ValueType.UNKNOWN, Condition.valueTypeOf(Operator.UNDEFINED));
    }

    @Test
    public void theEmptyPatternsAndCharsetFail() throws Exception {
        // the version pattern is "": it finds an empty part, which is not a number
        try {
            Condition.compareVersions("1.2", "1.10");
            fail("compared versions with an empty pattern");
        } catch (NumberFormatException expected) {
        }
        // the placeholder pattern is "": it matches without the group the code reads
        try {
            Condition.buildUrl("http://host/{id}", Map.of("id", "x"), 80);
            fail("built a URL with an empty pattern");
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            Condition.substitutePlaceholders("{id}", Map.of("id", "x"));
            fail("substituted with an empty pattern");
        } catch (IndexOutOfBoundsException expected) {
        }
        // the charset name is "", so the query cannot be encoded
        try {
            Condition.appendQuery(new URL("http://host/a"), "k", "v");
            fail("encoded a query with an empty charset name");
        } catch (Exception expected) {
            // The exception is the checked UnsupportedEncodingException.
            assertTrue(expected instanceof java.io.UnsupportedEncodingException);
        }
    }

    private static Condition condition(Evaluator evaluator, Operator operator, Object value) throws Exception {
        Constructor<Condition> constructor = Condition.class.getDeclaredConstructor(ValueType.class, Evaluator.class,
                Operator.class, Object.class, CacheConfig.class);
        constructor.setAccessible(true);
        // The value type is derived from the operator through valueTypeOf.
        return constructor.newInstance(Condition.valueTypeOf(operator), evaluator, operator, value, new CacheConfig());
    }

    @Test
    public void conditionsTestWhatTheirSourcesResolveOrHaveNoValue() throws Exception {
        // parse cannot give a condition a source (each source's key is ""), so these come from the private constructor
        EvaluationContext context = context(new HashMap<>(Map.of("name", "Ann", "version", "x")), Map.of("version", "2.10.1"));
        // The comparison ignores case, so "Ann" matches "ann".
        assertEquals(true, condition(new PropertyEvaluator("name"), Operator.EQUALS, "ann").evaluate(context));
        assertEquals(false, condition(new PropertyEvaluator("name"), Operator.EQUALS, "bob").evaluate(context));
        // An attribute missing from the context gives null rather than false.
        assertNull(condition(new PropertyEvaluator("absent"), Operator.EQUALS, "ann").evaluate(context));
        assertEquals(true, condition(new ExperimentEvaluator("exp"), Operator.IS_TRUE, null).evaluate(context));
        // An experiment absent from the context gives null for IS_TRUE, while "exp" gives true.
        assertNull(condition(new ExperimentEvaluator("other"), Operator.IS_TRUE, null).evaluate(context));
        // A StaticEvaluator compares its own literal, so NOT_EQUALS against a different string is
        // true.
        assertEquals(true, condition(new StaticEvaluator("lit"), Operator.NOT_EQUALS, "other").evaluate(context));
        // the user's "version" is text; the device's is a dotted version, which the empty version pattern cannot read
        assertEquals(true, condition(new PropertyEvaluator("version"), Operator.EQUALS, "X").evaluate(context));
        // The CodeEvaluator condition, given the device's dotted value, evaluates to null instead
        // of comparing.
        assertNull(condition(new CodeEvaluator("version"), Operator.EQUALS, "2.10.1").evaluate(context));
    }

    @Test
    public void eventsMatchEachPropertyOrTheLookup() {
        // The pattern asks for name "buy" and count 2L.
        ExperimentEvent pattern = new ExperimentEvent(Map.of("name", "buy", "count", 2L));
        // A matching event scores 2, one for each pattern property; the extra property "x" is
        // ignored, and the Integer 2 matches the Long 2L.
        assertEquals(2, pattern.compare(new ExperimentEvent(Map.of("name", "buy", "count", 2, "x", 1)), new NullLookup()));
        // A count that differs gives -1.
        assertEquals(-1, pattern.compare(new ExperimentEvent(Map.of("name", "buy", "count", 3)), new NullLookup()));
        // A missing property gives -1 when the lookup finds nothing for it.
        assertEquals(-1, pattern.compare(new ExperimentEvent(Map.of("name", "buy")), new NullLookup()));
        // This lookup returns 2L for any name, so the missing count is supplied and the event
        // scores 2.
        assertEquals(2, pattern.compare(new ExperimentEvent(Map.of("name", "buy")), name -> 2L));
    }
}
