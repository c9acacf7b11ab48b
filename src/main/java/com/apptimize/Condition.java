/*
 * Turns JSON targeting conditions into Condition objects, writes them back to JSON, and evaluates
 * them against an EvaluationContext with three possible results: TRUE, FALSE, or null when the
 * outcome cannot be determined. parse picks an evaluator from the single source key present, maps
 * the operator to a ValueType through the operatorTypes table, and reads the operand in the shape
 * that type needs, wrapping collections unmodifiable. evaluate dispatches on that ValueType.
 * Scalar, list, set and filter conditions resolve a value through the evaluator and compare it
 * with the operand, condition lists combine their sub-conditions recursively, and attribute
 * conditions query the context's AttributeSource. getKeys walks the same tree to collect property
 * URLs built from templates, attributes and a port, while JSON keys, charset names and log text
 * come from the shared strings table.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition
{
  final static String logTag = Condition.class.getSimpleName();

  /**
   * Table of JSON keys, charset names, a regex source and log message fragments, read by fixed
   * index throughout the class; it is filled by the static block below at class load, before parse
   * or any evaluation can run.
   */
  private static final String[] strings = new String[90];

  static
  {
    for (int index = 0; index < strings.length; index++)
    {
      strings[index] = decode("");
    }
  }

  // Decodes an obfuscated string literal
  private static String decode(String encoded)
  {
    // XORs each character with a key that cycles with period five through the switch below, so
    // applying the same transform twice returns the input; interning lets equal results share one
    // instance.
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
        case 0:
          key = 52;
          break;
        case 1:
          key = 116;
          break;
        case 2:
          key = 110;
          break;
        case 3:
          key = 20;
          break;
        default:
          key = 21;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to the type parameter is unchecked and erased at runtime, so any Throwable
    // propagates unchanged; the RuntimeException return type lets callers write throw
    // sneakyThrow(...) so the compiler treats that path as ending.
    throw (T) thrown;
  }
  
  /**
   * Configuration given to parse; it is also handed to ExpressionEvaluator when that source is
   * chosen.
   */
  private CacheConfig context;

  /**
   * Source of the value to test; null when the JSON names no source, in which case evaluate
   * returns null for value-based types and toJson(EvaluationContext) returns null.
   */
  private Evaluator evaluator;

  private Operator operator;

  /*
   * Operand of the condition: a scalar, a list of scalars, a set of strings, a map
   * or a list of sub-conditions, depending on the value type.
   */
  private Object value;

  /**
   * Selects both the operand shape and the evaluation branch; derived from operator through
   * valueTypeOf, and UNKNOWN when the operator has no entry in operatorTypes.
   */
  private ValueType valueType;
  
  /**
   * Private, so conditions are built through parse, which has already shaped value to match
   * valueType and checked the source count.
   */
  private Condition(ValueType valueType, Evaluator evaluator, Operator operator,
                    Object value, CacheConfig context)
  {
    this.valueType = valueType;
    this.evaluator = evaluator;
    this.operator = operator;
    this.value = value;
    this.context = context;
  }
  
  static public Condition parse(JSONObject condition, CacheConfig context)
  {
    // Each source key that is present replaces the evaluator set before it, but the count check
    // further down rejects more than one source, so at most one of these assignments survives.
    Evaluator evaluator = null;

    String staticSource = condition.optString(strings[32], null);
    if (staticSource != null) { evaluator = new StaticEvaluator(staticSource); }
    String experimentSource = condition.optString(strings[38], null);
    if (experimentSource != null) { evaluator = new ExperimentEvaluator(experimentSource); }
    String variableSource = condition.optString(strings[40], null);
    if (variableSource != null) { evaluator = new CodeEvaluator(variableSource); }
    String expressionSource = condition.optString(strings[36], null);
    if (expressionSource != null) { evaluator = new ExpressionEvaluator(expressionSource, context); }
    String attributeSource = condition.optString(strings[34], null);
    if (attributeSource != null) { evaluator = new PropertyEvaluator(attributeSource); }

    // A name that Operator.fromString does not recognise yields UNDEFINED, which has no
    // operatorTypes entry, so valueType becomes UNKNOWN and the last else branch below keeps the
    // raw operand.
    Operator operator = Condition.parseOperator(condition.optString(strings[41]));
    ValueType valueType = Condition.valueTypeOf(operator);
    Object value = null;
    if(valueType == ValueType.CONDITION_LIST)
    {
      // A missing array leaves value null, which evaluateList reports as undetermined.
      JSONArray subConditions = condition.optJSONArray(strings[35]);
      if(subConditions != null)
      {
        List<Condition> valueCondition = new ArrayList<>();
        for(int i = 0; i != subConditions.length(); i++)
        {
          // A sub-condition that throws while parsing, for instance the JSONException for two
          // sources, is stored as null at its position, so the list length matches the JSON array
          // and evaluateList treats that slot as undetermined instead of the whole parse failing.
          try
          {
            valueCondition.add(parse(subConditions.getJSONObject(i),context));
          }
          catch (Exception ex)
          {
            valueCondition.add(null);
          }
        }
        value = Collections.unmodifiableList(valueCondition);
      }
    }
    else if (valueType == ValueType.SCALAR_LIST)
    {
      JSONArray valueArray = condition.optJSONArray(strings[28]);
      if (valueArray != null)
      {
        List<Object> valueList = new ArrayList<>();
        for (int i = 0; i != valueArray.length(); i++)
        {
          // JSON nulls and any element that is neither a string nor a number, such as a boolean or
          // nested object, become null entries, which evaluateAnyMatch treats as undetermined.
          if (valueArray.isNull(i))
          {
            valueList.add(null);
          }
          else if (valueArray.get(i) instanceof String || valueArray.get(i) instanceof Number)
          {
            valueList.add(valueArray.get(i));
          }
          else
          {
            valueList.add(null);
          }
        }
        value = java.util.Collections.unmodifiableList(valueList);
      }
    }
    else if (valueType == ValueType.STRING_SET && operator == Operator.INTERSECTS)
    {
      JSONArray stringsJson = condition.optJSONArray(strings[39]);
      if (stringsJson != null)
      {
        Set<String> stringSetValue = new HashSet<>();
        for (int i = 0; i != stringsJson.length(); i++)
        {
          if (stringsJson.isNull(i))
          {
            stringSetValue.add(null);
          }
          else if (stringsJson.get(i) instanceof String)
          {
            stringSetValue.add((String) stringsJson.get(i));
          }
          else if (stringsJson.get(i) instanceof Integer || stringsJson.get(i) instanceof Number)
          {
            // Numbers are kept in their toString form, e.g. 3 becomes "3" and 2.5 becomes "2.5",
            // so they can meet string members of the resolved set.
            stringSetValue.add(stringsJson.get(i).toString());
          }
          else
          {
            stringSetValue.add(null);
          }
        }
        value = java.util.Collections.unmodifiableSet(stringSetValue);
      }
    }
    else if(valueType == ValueType.OBJECT && operator == Operator.FILTER)
    {
      // A missing entry or one that is not a JSON object leaves value null, making evaluateFilter
      // return null; otherwise the map goes through JsonConverter and MapUtil.typedCopy and is
      // wrapped unmodifiable.
      JSONObject predicate = condition.optJSONObject(strings[33]);

      if(predicate == null)
      {
        value = null;
      }
      else
      {
        value =  java.util.Collections.unmodifiableMap(MapUtil.typedCopy(JsonConverter.toUntypedMap(predicate), String.class));
      }
    }
    else if (valueType == ValueType.SCALAR || valueType==ValueType.ATTRIBUTE)
    {
      // An absent or JSON-null operand stays null; for ATTRIBUTE conditions that null selects the
      // default results in evaluateAttribute, and for IS_TRUE it lets a boolean resolved value be
      // returned directly.
      if (condition.isNull(strings[37]))
      {
        value = null;
      }
      else
      {
        value = condition.get(strings[42]);
        // Only strings and numbers are kept, so the comparison code deals with strings, numbers or
        // null as the operand.
        if (!(value instanceof String || value instanceof Number))
        {
          // Scalar value expected
          value = null;
        }
      }
    }
    else
    {
      // UNKNOWN types keep whatever raw JSON is present after logging; evaluate returns null for
      // them anyway.
      Logger.error(logTag, strings[29]);
      value = condition.opt(strings[31]);
    }

    // The source count is checked only after the operand is built, so a condition naming two
    // sources always fails with JSONException, which a parent list turns into a null slot.
    if(MapUtil.countNonNull(staticSource,experimentSource,variableSource,expressionSource,attributeSource) > 1)
    {
      throw new JSONException(strings[30]);
    }

    return new Condition(valueType, evaluator, operator, value, context);
  }
  
  public JSONObject toJson()
  {
    JSONObject result = new JSONObject();
    if(evaluator != null) evaluator.writeTo(result);

    try
    {
      result.put(strings[75], Condition.operatorName(operator));
      if(value != null)
      {
        if(valueType == ValueType.CONDITION_LIST)
        {
          @SuppressWarnings("unchecked") List<Condition> conditions = (List<Condition>) value;
          JSONArray array = new JSONArray();
          for(Condition c : conditions)
          {
            // Null slots from failed sub-parses are written as JSON null so positions survive a
            // round trip through parse.
            if(c==null) array.put(JSONObject.NULL);
            else array.put(c.toJson()); 
          }
          result.put(strings[74], array);
        }
        else if(valueType == ValueType.SCALAR_LIST)
        {
          List<?> values = (List<?>)value;
          JSONArray array = new JSONArray();
          for(Object o: values) array.put(o);
          result.put(strings[73], array);
        }
        else if (valueType==ValueType.STRING_SET)
        {
          Set<?> values = (Set<?>) value;
          JSONArray array = new JSONArray();
          for(Object o: values) array.put(o);
          result.put(strings[72], array);
        }
        else if(valueType==ValueType.OBJECT && operator == Operator.FILTER)
        {
          Map<?,?> map = (Map<?,?>) value;
          result.put(strings[77], new JSONObject(map));
        }
        else
        {
          // SCALAR, ATTRIBUTE and UNKNOWN operands are written as they are.
          result.put(strings[76], value);
        }
      }
    }
    catch(IllegalStateException ex)
    {
      throw ex;
    }

    return result;
  }
  
  public static JSONArray toJsonArray(List<Condition> targeters)
  {
    // Serialises in list order; a null element would throw NullPointerException, so callers pass
    // only parsed conditions.
    JSONArray array = new JSONArray();
    for(Condition c : targeters)
    {
      array.put(c.toJson());
    }
    return array;
  }

  public JSONObject toJson(EvaluationContext context) {
    // && binds tighter than ||, so this reads (neither SCALAR nor SCALAR_LIST) or (no evaluator);
    // the evaluator check keeps resolveValue from dereferencing null.
    if(this.valueType != ValueType.SCALAR && this.valueType != ValueType.SCALAR_LIST || this.evaluator == null) {
      return null;
    }

    JSONObject result = this.toJson();
    // Adds the value resolved now next to the static description; resolving may call
    // evaluator.onMissing when nothing is found.
    result.put(strings[51], resolveValue(context));
    return result;
  }

  public static Set<Condition> filterMatching(List<Condition> conditions, EvaluationContext context)
  {
    // Only a TRUE result counts as a match; FALSE and undetermined null are both left out, and
    // each condition is evaluated once per call.
    Set<Condition> matches = new HashSet<>();
    for(Condition c : conditions)
    {
      Boolean result = c.evaluate(context);
      if(result != null && result)
      {
        matches.add(c);
      }
    }
    return matches;
  }

  public static Set<Condition> filterNotMatching(List<Condition> conditions, EvaluationContext context) {
    // Everything filterMatching did not keep, so conditions that evaluated FALSE and those that
    // were undetermined both land here; duplicates in the list collapse because the result is a
    // set.
    Set<Condition> notMatches = new HashSet<> (conditions);
    notMatches.removeAll(Condition.filterMatching(conditions, context));
    return notMatches;
  }

  public static JSONArray toJsonArray(Collection<Condition> targeters, EvaluationContext context)
  {
    JSONArray array = new JSONArray();
    for(Condition c : targeters)
    {
      JSONObject jsonObj = c.toJson(context);
      // Conditions for which toJson(EvaluationContext) returns null are skipped, so the array can
      // be shorter than the collection.
      if(jsonObj != null) array.put(jsonObj);
    }
    return array;
  }

  public Boolean evaluate(EvaluationContext context)
  {
    // Callers such as filterMatching and evaluateList rely on null meaning undetermined, distinct
    // from FALSE.
    if(valueType == ValueType.UNKNOWN)
    {
      Logger.error(logTag, strings[46]);
      return null;
    }
    else if (valueType==ValueType.SCALAR || valueType==ValueType.SCALAR_LIST
             || valueType==ValueType.OBJECT || valueType==ValueType.STRING_SET)
    {
      if (evaluator == null)
      {
        Logger.info(logTag, strings[47]);
        return null;
      }

      // Whether strings compare as versions is asked once, before resolving, and passed down to
      // every comparison below.
      boolean asVersions = evaluator.compareAsVersions(context);
      Object resolved = resolveValue(context);
      // A value the evaluator cannot resolve makes the whole condition undetermined; resolveValue
      // has already called onMissing.
      if (resolved == null) { return null; }
      
      if (valueType==ValueType.SCALAR)
      {
        return evaluateScalar(resolved, asVersions);
      }
      else if (valueType==ValueType.SCALAR_LIST)
      {
        return evaluateAnyMatch(resolved,asVersions);
      }
      else if (valueType==ValueType.STRING_SET)
      {
        return evaluateSetIntersects(resolved);
      }
      // Only OBJECT remains at this point, handled as a filter.
      return evaluateFilter(resolved);
    }
    else if (valueType==ValueType.CONDITION_LIST)
    {
      // A top level conjunction or disjunction.
      return evaluateList(context);
    }
    else if (valueType==ValueType.ATTRIBUTE)
    {
      // This is a unary relation, either undefined or not undefined
      return evaluateAttribute(context.getAttributeSource());
    }
    
    Logger.error(logTag, strings[48] + valueType);
    return null;
  }
  
  private Boolean evaluateScalar(Object resolved, boolean asVersions)
  {
    // Guards against calling this for a condition whose operand is not a single scalar.
    if (valueType!=ValueType.SCALAR) { throw new IllegalStateException(); }

    if (resolved == null)
    {
      Logger.error(logTag, strings[89]);
      return null;
    }
    return evaluateComparison(resolved, operator, value, asVersions);
  }

  private static Boolean evaluateComparison(Object resolved, Operator operator, Object value,
                                            boolean asVersions)
  {
    // Works on a local copy so coercion never alters the stored operand.
    Object mutableValue = value;

    if (resolved == null)
    {
      return null;
    }
    
    /* If comparing numbers to strings, try converting the strings to numbers */
    if (resolved instanceof Number && mutableValue instanceof String)
    {
      // A numeric resolved value against a string operand tries to parse the operand, e.g.
      // resolved 5 with operand "5.0" becomes 5 against 5.0 and compares as numbers; an unparsable
      // operand stays a string and the Number branch then returns null with a warning.
      try
      {
        mutableValue = Double.valueOf((String) mutableValue);
      }
      catch (NumberFormatException ex)
      {
        // Just continue with evaluation using the original string
      }
    }
    if (resolved instanceof String && mutableValue instanceof Number)
    {
      // The mirror case parses the resolved string, e.g. resolved "10" against operand 9 becomes
      // 10.0 and GREATER_THAN gives true; if parsing fails the String branch finds a non-string
      // operand and returns null.
      try
      {
        resolved = Double.valueOf((String) resolved);
      }
      catch (NumberFormatException ex)
      {
        // Just continue with evaluation using the original string
      }
    }
    
    // After coercion both sides must share a type; a mismatch or a null operand logs a warning and
    // returns null rather than FALSE.
    if (resolved instanceof String)
    {
      if (mutableValue == null)
      {
        Logger.warn(logTag, strings[87]);
        return null;
      }
      if (!(mutableValue instanceof String))
      {
        Logger.warn(logTag, strings[79] + mutableValue + strings[78] + mutableValue.getClass() +
                        strings[84]);
        return null;
      }
      String resolvedString = (String) resolved;
      String compareString = (String) mutableValue;
      return compareStrings(resolvedString, operator, compareString, asVersions);
    }
    else if (resolved instanceof Number)
    {
      if (mutableValue == null)
      {
        Logger.warn(logTag, strings[83]);
        return null;
      }
      if (!(mutableValue instanceof Number))
      {
        Logger.warn(logTag, strings[86] + mutableValue + strings[81] + mutableValue.getClass() +
                        strings[85]);
        return null;
      }
      // Both sides are widened to double, so integer and floating operands compare on one scale.
      double resolvedNumber = ((Number) resolved).doubleValue();
      double compareNumber = ((Number) mutableValue).doubleValue();
      return compareDoubles(resolvedNumber, operator, compareNumber);
    }
    else if (resolved instanceof Boolean)
    {
      /* For a unary predicate the value is null and must be tested for first */
      if (mutableValue == null && operator == Operator.IS_TRUE)
      {
        return (Boolean) resolved;
      }
      if (!(resolved instanceof Boolean))
      {
        // This is not valid
        return null;
      }
      if (!(mutableValue instanceof String))
      {
        return null;
      }
      Boolean compareBoolean;
      // A boolean resolved value is compared with operand strings taken from the strings table;
      // any other string logs a warning and returns null.
      if (mutableValue.equals(strings[88]))
      {
        compareBoolean = true;
      }
      else if (mutableValue.equals(strings[82]))
      {
        compareBoolean = false;
      }
      else
      {
        Logger.warn(logTag, strings[80] + mutableValue);
        return null;
      }
      return compareBooleans((Boolean) resolved, operator, compareBoolean);
    }
    // Resolved values of any other type, such as maps or lists, are undetermined.
    return null;
  }

  private static Boolean compareBooleans(boolean b1, Operator op, boolean b2)
  {
    Logger.debug(logTag, strings[4] + operatorName(op) + strings[3] + b1 + strings[2] + b2);
    // Only EQUALS is defined for booleans; every other operator logs and returns null.
    if (op == Operator.EQUALS)
    {
      return b1 == b2;
    }
    else
    {
      Logger.warn(logTag, strings[5] + op);
      return null;
    }
  }

  private static Boolean compareDoubles(double n1, Operator op, double n2)
  {
    Logger.debug(logTag, strings[63] + operatorName(op) + strings[64] + n1 + strings[62] + n2);
    
    final double epsilon = 1e-8;  // term to overcome precision issues while comparing doubles
    // Tolerance example: n1 = 0.1 + 0.2 is 0.30000000000000004, and against n2 = 0.3 the diff of
    // about 5.6e-17 is below epsilon, so EQUALS is true and GREATER_THAN false; the inclusive
    // forms widen by epsilon so near-equal values pass.
    double diff = n1 - n2;
    if (op == Operator.EQUALS) { return Math.abs(diff) < epsilon; }
    if (op == Operator.NOT_EQUALS) { return Math.abs(diff) > epsilon; }
    if (op == Operator.GREATER_THAN) { return diff > epsilon; }
    if (op == Operator.GREATER_OR_EQUAL) { return diff > -epsilon; }
    if (op == Operator.LESS_THAN) { return diff < -epsilon; }
    if (op == Operator.LESS_OR_EQUAL) { return diff < epsilon; }
    return null; // Unsupported comparison operator applied to a number
  }

  private static Boolean compareStrings(String s1, Operator op, String s2, boolean asVersions)
  {
    Logger.debug(logTag, strings[52] + operatorName(op) + strings[54] + s1 + strings[55] + s2);
    // Regex operators are handled first and ignore asVersions; s2 is the pattern, and s1 must
    // match it as a whole, case-insensitively.
    if (op == Operator.MATCHES_REGEX)
    {
      return matchesRegex(s1, s2);
    }
    if (op == Operator.NOT_MATCHES_REGEX)
    {
      Boolean matches = matchesRegex(s1, s2);
      return matches == null ? null : !matches;
    }
    // Without version semantics only EQUALS and NOT_EQUALS apply, both case-insensitive through
    // toLowerCase; ordering operators return null.
    if (!asVersions)
    {
      if (op == Operator.EQUALS)
      {
        return s1.toLowerCase().equals(s2.toLowerCase());
      }
      else if (op == Operator.NOT_EQUALS)
      {
        return !s1.toLowerCase().equals(s2.toLowerCase());
      }
      return null;
    }
    // compareVersions uses Integer.parseInt on each match, which throws NumberFormatException when
    // a match cannot be read as an int; that is logged and the result is null.
    try
    {
      if (op == Operator.EQUALS)
      {
        return compareVersions(s1, s2) == 0;
      }
      else if (op == Operator.NOT_EQUALS)
      {
        return compareVersions(s1, s2) != 0;
      }
      else if (op == Operator.GREATER_THAN)
      {
        return compareVersions(s1, s2) > 0;
      }
      else if (op == Operator.GREATER_OR_EQUAL)
      {
        return compareVersions(s1, s2) >= 0;
      }
      else if (op == Operator.LESS_THAN)
      {
        return compareVersions(s1, s2) < 0;
      }
      else if (op == Operator.LESS_OR_EQUAL)
      {
        return compareVersions(s1, s2) <= 0;
      }
      else
      {
        return null;
      }
    }
    catch(NumberFormatException ex)
    {
      Logger.error(logTag, strings[53], ex);
      return null;
    }
  }

  private static Boolean matchesRegex(String str, String regex)
  {
    try
    {
      // Compiles the pattern on every call; an invalid pattern is logged and yields null, which
      // NOT_MATCHES_REGEX keeps as null instead of negating.
      return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(str).matches();
    }
    catch (PatternSyntaxException ex)
    {
      Logger.info(logTag, strings[27] + regex);
      return null;
    }
  }
  
  private void collectKeys(Set<String> keys, EvaluationContext context)
  {
    // Condition lists recurse into their sub-conditions and add no key of their own; a list with a
    // null operand falls through to the property lookup below.
    if (value != null)
    {
      if (valueType == ValueType.CONDITION_LIST)
      {
        @SuppressWarnings("unchecked") List<Condition> conditions = (List<Condition>) value;
        for (Condition condition : conditions)
        {
          // Sub-conditions that failed to parse are stored as null
          if (condition == null) continue;
          condition.collectKeys(keys, context);
        }
        return;
      }
    }

    // Non-property evaluators give null and are skipped, as is an empty result, so only real URLs
    // reach the set.
    String property = resolvePropertyName(context);
    if(property == null || "".compareTo(property) == 0)
    {
      return;
    }
    keys.add(property);
  }
  
  private String resolvePropertyName(EvaluationContext context)
  {
    // Only a PropertyEvaluator names a property; every other evaluator yields null.
    if (!(evaluator instanceof PropertyEvaluator)) { return null; }

    PropertyEvaluator propEvaluator = (PropertyEvaluator) evaluator;
    String propertyId = propEvaluator.getPropertyId();
    String template = null;
    // The property id selects a URL template from the configuration; a missing id or unknown
    // template throws EvaluationException unchecked through sneakyThrow, so getKeys passes it to
    // its caller.
    if (propertyId != null) template = context.getConfig().getPropertyTemplates().get(propertyId);
    if (template == null) { throw sneakyThrow(new EvaluationException(strings[71])); }
    
    // Returns null when a template placeholder has no matching attribute.
    return buildUrl(template, context.getAttributes(), context.getPort());
  }
  
  public static String buildUrl(String template, Map<String,Object> attributes, int port)
  {
    // Fills placeholders from attributes, then appends the port as a query parameter; any
    // exception, such as MalformedURLException for a bad result, is rethrown unchecked.
    try
    {
      String result = template;
      result = substitutePlaceholders(result, attributes);
      if (result == null)
      {
        return null;
      }
      URL url = appendQuery(new URL(result), strings[26], String.valueOf(port));
      return url.toString();
    }
    catch (Exception ex)
    {
      throw sneakyThrow(ex);
    }
  }

  static String substitutePlaceholders(String template, Map<String,Object> attributes)
  {
    try
    {
      String result = template;
      // The pattern from the strings table captures the attribute name in group 1; a placeholder
      // whose attribute is absent or null aborts the whole substitution with null.
      Pattern pattern = Pattern.compile(strings[7]);
      Matcher matcher = pattern.matcher(result);
      while (matcher.find())
      {
        String key = matcher.group(1);
        Object value = attributes.get(key);
        if(value == null) return null;
        // URLEncoder with a named charset can throw the checked UnsupportedEncodingException,
        // which is why the body is wrapped and rethrown through sneakyThrow.
        String replace = URLEncoder.encode(value.toString(), strings[6]);
        result = matcher.replaceFirst(replace);
        // Continue searching after the substituted text
        int start = matcher.start(0) + replace.length();
        // A fresh matcher is needed because result is a new string; limiting its region to after
        // the inserted text keeps characters from an attribute value from being read as another
        // placeholder.
        matcher = pattern.matcher(result);
        matcher.region(start, result.length());
      }
      return result;
    }
    catch (Exception ex)
    {
      throw sneakyThrow(ex);
    }
  }

  static URL appendQuery(URL url, String key, String value)
  {
    try
    {
      String query = url.getQuery();
      String concat = query != null && query.length() != 0 ? "" : "";
      // Key and value are URL-encoded separately with the charset named in the strings table and
      // joined onto the URL text, from which a new URL is built.
      concat += URLEncoder.encode(key.toString(), strings[9]) ;
      concat += "";
      concat += URLEncoder.encode(value.toString(), strings[8]);
      return new URL(url.toString() + concat);
    }
    catch (Exception ex)
    {
      throw sneakyThrow(ex);
    }
  }
  
  public Set<String> getKeys(EvaluationContext context)
  {
    // Collects the distinct property URLs the condition tree would query; may throw
    // EvaluationException from resolvePropertyName.
    Set<String> keys = new java.util.HashSet<>();
    this.collectKeys(keys, context);
    
    return keys;
  }

  static int compareVersions(String str1, String str2)
  {
    Matcher matcher1 = versionPattern.matcher(str1);
    Matcher matcher2 = versionPattern.matcher(str2);
    boolean found1 = true;
    boolean found2 = true;
    // Steps both strings one versionPattern match at a time and compares the matches as ints; a
    // side out of matches counts as 0, so matches 1,2 against 1,2,0 end equal, while 1,2 against
    // 1,3 returns -1 at the second step.
    while (found1 || found2)
    {
      int value1 = 0;
      found1 = matcher1.find();
      if (found1) { value1 = Integer.parseInt(matcher1.group()); }
      int value2 = 0;
      found2 = matcher2.find();
      if (found2) { value2 = Integer.parseInt(matcher2.group()); }
      if (value1 < value2) { return -1; }
      if (value1 > value2) { return 1; }
    }
    return 0;
  }

  /**
   * Initialised at class load after the strings table, so it is ready before any comparison runs.
   */
  private static final Pattern versionPattern = Pattern.compile(decode(""));

  private Boolean evaluateAnyMatch(Object resolved, boolean asVersions)
  {
    if (valueType != ValueType.SCALAR_LIST) throw new IllegalStateException();
    if (value == null) return null;
    @SuppressWarnings("unchecked")
    List<Object> specifiedValues = (List<Object>) value;

    if (resolved == null)
    {
      Logger.error(logTag, strings[12]);
      return null;
    }
    Logger.debug(logTag,
             strings[17] + operatorName(operator) + strings[11] + resolved + strings[10] +
                             specifiedValues);

    // Three-valued OR over the operand list: a true comparison stops the loop, while a null
    // element or an undetermined comparison marks the outcome null and keeps scanning, so a later
    // match still wins; resolved "y" against ["x", null, "y"] gives true, against ["x", null]
    // gives null.
    Boolean outcome = false;
    for (Object membership : specifiedValues)
    {
      if(membership == null)
      {
        outcome = null;
        Logger.debug(logTag, strings[14] + resolved + strings[15]);
      }
      else if(resolved.equals(membership))
      {
        outcome = true;
        Logger.debug(logTag, strings[13] + resolved + strings[16] + membership);
        break;
      }
      else
      {
        Boolean compare = evaluateComparison(resolved, Operator.EQUALS, membership, asVersions);
        if (compare == null)
        {
          outcome = null;
        }
        else 
        {
          if (compare)
          {
            outcome = true;
            break;
          }
        }
      }
    }
    
    // NONE_MATCH negates the any-match result; an undetermined result stays null for both
    // operators, and any other operator yields null.
    if(outcome == null) return null;
    if(operator == Operator.NONE_MATCH) return !outcome;
    if(operator == Operator.ANY_MATCH) return outcome;
    return null;
  }

  private Boolean evaluateSetIntersects(Object resolved)
  {
    if (valueType != ValueType.STRING_SET) throw new IllegalStateException();
    if (value == null) return null;
    @SuppressWarnings("unchecked")
    Set<String> specifiedValues = (Set<String>) value;

    if (resolved == null)
    {
      Logger.error(logTag, strings[58]);
      return null;
    }
    Logger.debug(logTag, strings[56] + operatorName(operator) + strings[59] + resolved + strings[57] +
                    specifiedValues);

    Set<String> resolvedValues;
    // The resolved value is taken as a set of strings; the result is true when it shares at least
    // one element with the operand, e.g. {a,b} with {b,c} is true and {a} with {c} is false.
    resolvedValues = (Set<String>) resolved;
    // The intersection is built on a copy so the unmodifiable operand set is never touched.
    Set<String> intersection = new HashSet<>(specifiedValues);
    intersection.retainAll(resolvedValues);
    return new Boolean(!intersection.isEmpty());
  }

  @SuppressWarnings("unchecked")
  private Boolean evaluateFilter(Object resolved)
  {
    if (valueType != ValueType.OBJECT) throw new IllegalStateException();
    if (operator != Operator.FILTER)
    {
      Logger.info(logTag, strings[18] + operator);
      return null;
    }
    if (value == null) return null;
    Map<String,Object> specifiedValue = (Map<String,Object>) value;
    @SuppressWarnings("unchecked")
    List<Map<String,Object>> resolvedValues = (List<Map<String,Object>>) resolved;

    if (resolved == null)
    {
      Logger.error(logTag, strings[19]);
      return null;
    }
    Logger.debug(logTag,
             strings[22] + operatorName(operator) + strings[21] + resolved + strings[20] +
                             specifiedValue);

    // The operand map and each resolved map are wrapped as ExperimentEvent; the condition holds as
    // soon as one resolved entry compares at or above zero with a NullLookup, and an empty
    // resolved list gives false.
    ExperimentEvent item = new ExperimentEvent(specifiedValue);
    for (Map<String,Object> map : resolvedValues)
    {
      ExperimentEvent resolvedItem = new ExperimentEvent(map);
      if (item.compare(resolvedItem, new NullLookup()) >= 0) { return true; }
    }
    return false;
  }

  private Boolean evaluateList(EvaluationContext context)
  {
    if (valueType != ValueType.CONDITION_LIST) throw new IllegalStateException();
    if (value == null) return null;
    @SuppressWarnings({ "unchecked" })
    List<Condition> list = (List<Condition>) value;

    // An empty sub-condition list is undetermined rather than vacuously true or false.
    if (list.size() < 1)
    {
      Logger.verbose(logTag, strings[69]);
      return null;
    }

    // ALL is a three-valued AND: a false sub-condition decides at once, otherwise any null slot or
    // undetermined result leaves null, e.g. [true, null, false] is false and [true, null] is null.
    if (operator == Operator.ALL)
    {
      Boolean outcome = Boolean.TRUE;
      for (Condition condition : list)
      {
        if (condition == null)
        {
          outcome = null;
          continue;
        }
        Boolean local = condition.evaluate(context);
        if (local == null)
        {
          outcome = null;
          continue;
        }
        if (!local)
        {
          outcome = Boolean.FALSE;
          break;
        }
      }
      return outcome;
    }
    else if (operator == Operator.ANY)
    {
      Boolean outcome = Boolean.FALSE;
      for (Condition condition : list)
      {
        if (condition == null)
        {
          outcome = null;
          continue;
        }
        Boolean local = condition.evaluate(context);
        if (local == null)
        {
          outcome = null;
          continue;
        }
        if (local)
        {
          outcome = Boolean.TRUE;
          break;
        }
      }
      return outcome;
    }
    else if (operator == Operator.NOT)
    {
      // This is a "not" operator and there should be only one option.
      if (list.size() != 1)
      {
        Logger.error(logTag, strings[67]);
        return null;
      }
      Condition condition = list.get(0);
      // An undetermined inner result stays null instead of being inverted.
      if(condition == null) return null; 
      Boolean local = condition.evaluate(context);
      if(local == null) return null;
      return !local;
    }
    else if (operator == Operator.IS_UNDETERMINED || operator == Operator.IS_DETERMINED)
    {
      /*
       * There should be only one option. Tests whether the single sub-condition
       * can be evaluated at all.
       */
      if (list.size() != 1)
      {
        Logger.error(logTag, strings[68] + operatorName(operator) + strings[70]);
        return null;
      }
      Condition condition = list.get(0);
      // Once the list has exactly one entry these two never return null: they report whether the
      // sub-condition was null or evaluated to null.
      if(condition == null) return operator == Operator.IS_UNDETERMINED;
      Boolean local = condition.evaluate(context);
      if(local == null) return operator == Operator.IS_UNDETERMINED;
      return operator != Operator.IS_UNDETERMINED;
    }
    else
    {
      return null;
    }
  }
  
  private Boolean evaluateAttribute(AttributeSource attributeProvider)
  {
    // The operand string is the attribute name; EXISTS needs the attribute present with a non-null
    // value through lookupAttribute, while HAS_ATTRIBUTE only asks the source whether it has it,
    // so a present attribute holding null has the attribute but does not exist.
    if(value != null && value instanceof String)
    {
      String attribute = (String)value;
      if (operator == Operator.NOT_EXISTS)
      {
        return lookupAttribute(attribute, attributeProvider) == null;
      }
      if (operator == Operator.EXISTS)
      {
        return lookupAttribute(attribute, attributeProvider) != null;
      }
      if (operator == Operator.HAS_ATTRIBUTE)
      {
        return hasAttribute(attribute, attributeProvider);
      }
      if (operator == Operator.NOT_HAS_ATTRIBUTE)
      {
        return !hasAttribute(attribute, attributeProvider);
      }
      // These two test the operand string itself against the known operator names, not an
      // attribute value.
      if (operator == Operator.IS_KNOWN_OPERATOR)
      {
        return parseOperator(attribute) != Operator.UNDEFINED;
      }
      if (operator == Operator.IS_UNKNOWN_OPERATOR)
      {
        return parseOperator(attribute) == Operator.UNDEFINED;
      }
      Logger.warn(logTag, strings[65] + operatorName(operator));
      return null;
    }
    if (operator == Operator.NOT_EXISTS || operator == Operator.NOT_HAS_ATTRIBUTE || operator == Operator.IS_UNKNOWN_OPERATOR)
    {
      // These special not-defined predicates default to true
      return Boolean.TRUE;
    }
    else if (operator == Operator.EXISTS || operator == Operator.HAS_ATTRIBUTE || operator == Operator.IS_KNOWN_OPERATOR)
    {
      // These predicates default to false
      return Boolean.FALSE;
    }
    else
    {
      Logger.warn(logTag, strings[66] + operatorName(operator));
      return null;
    }
  }
  
  private Object resolveValue(EvaluationContext context)
  {
    Object resolved;
    // Only the four value-based types may resolve; others throw IllegalStateException, and a null
    // result triggers evaluator.onMissing before returning.
    if (valueType == ValueType.SCALAR || valueType == ValueType.SCALAR_LIST || valueType==ValueType.OBJECT || valueType==ValueType.STRING_SET)
    {
      resolved = evaluator.resolve(context);
      if (resolved == null)
      {
        evaluator.onMissing();
      }
    }
    else
    {
      throw new IllegalStateException(strings[43]);
    }
    return resolved;
  }

  private static Object lookupAttribute(String name, AttributeSource attributeProvider)
  {
    // Asking has first means a missing attribute is logged and never fetched; a RuntimeException
    // from get is logged and treated as missing.
    if (!hasAttribute(name, attributeProvider)) return null;
    try
    {
      Object resolved = attributeProvider.get(name);
      if (resolved == null)
      {
        Logger.verbose(logTag, strings[23] + name);
      }
      return resolved; // Returns null if missing or undefined attribute
    }
    catch (RuntimeException ex)
    {
      Logger.error(logTag, strings[25] + name, ex);
      Logger.verbose(logTag, strings[24] + name);
      return null;
    }
  }

  private static boolean hasAttribute(String name, AttributeSource attributeProvider)
  {
    boolean exists = attributeProvider.has(name);
    if (!exists)
    {
      Logger.verbose(logTag, strings[0] + name + strings[1]);
    }
    return exists;
  }
  
  static Operator parseOperator(String jsonOperator)
  {
    // Unrecognised names come back as UNDEFINED after an info log; valueTypeOf then maps that to
    // UNKNOWN.
    Operator operator = Operator.fromString(jsonOperator);
    if (operator == Operator.UNDEFINED)
    {
      Logger.info(logTag, strings[49] + jsonOperator + strings[50]);
    }
    return operator;
  }
  
  static String operatorName(Operator op)
  {
    // Logs UNDEFINED but still returns its text, so serialisation and debug logging carry on.
    if(op == Operator.UNDEFINED)
    {
      Logger.warn(logTag, strings[44] + op + strings[45]);
    }
    return op.toString();
  }
  
  static ValueType valueTypeOf(Operator op)
  {
    // Unmapped operators, UNDEFINED included, give UNKNOWN with a warning, which evaluate reports
    // as undetermined.
    if(operatorTypes.containsKey(op)) return operatorTypes.get(op);
    Logger.warn(logTag, strings[60] + op + strings[61]);
    return ValueType.UNKNOWN;
  }

  /**
   * Static initialisers run in textual order, so this map must be declared before the block that
   * fills it; operators absent from the block evaluate as UNKNOWN.
   */
  private static final Map<Operator,ValueType> operatorTypes = new HashMap<>();

  static
  {
    // Scalar comparisons
    operatorTypes.put(Operator.EQUALS, ValueType.SCALAR);
    operatorTypes.put(Operator.NOT_EQUALS, ValueType.SCALAR);
    operatorTypes.put(Operator.MATCHES_REGEX, ValueType.SCALAR);
    operatorTypes.put(Operator.NOT_MATCHES_REGEX, ValueType.SCALAR);
    operatorTypes.put(Operator.GREATER_THAN, ValueType.SCALAR);
    operatorTypes.put(Operator.GREATER_OR_EQUAL, ValueType.SCALAR);
    operatorTypes.put(Operator.LESS_THAN, ValueType.SCALAR);
    operatorTypes.put(Operator.LESS_OR_EQUAL, ValueType.SCALAR);
    // Boolean
    operatorTypes.put(Operator.IS_TRUE, ValueType.SCALAR);
    // Object
    operatorTypes.put(Operator.FILTER, ValueType.OBJECT);
    // Scalar array
    operatorTypes.put(Operator.ANY_MATCH, ValueType.SCALAR_LIST);
    operatorTypes.put(Operator.NONE_MATCH, ValueType.SCALAR_LIST);
    
    operatorTypes.put(Operator.INTERSECTS, ValueType.STRING_SET);
    
    // Lists of sub-conditions
    operatorTypes.put(Operator.ALL, ValueType.CONDITION_LIST);
    operatorTypes.put(Operator.ANY, ValueType.CONDITION_LIST);
    operatorTypes.put(Operator.NOT, ValueType.CONDITION_LIST);
    operatorTypes.put(Operator.IS_UNDETERMINED, ValueType.CONDITION_LIST);
    operatorTypes.put(Operator.IS_DETERMINED, ValueType.CONDITION_LIST);
    // Unary
    operatorTypes.put(Operator.NOT_EXISTS, ValueType.ATTRIBUTE);
    operatorTypes.put(Operator.EXISTS, ValueType.ATTRIBUTE);
    operatorTypes.put(Operator.HAS_ATTRIBUTE, ValueType.ATTRIBUTE);
    operatorTypes.put(Operator.NOT_HAS_ATTRIBUTE, ValueType.ATTRIBUTE);
    operatorTypes.put(Operator.IS_KNOWN_OPERATOR, ValueType.ATTRIBUTE);
    operatorTypes.put(Operator.IS_UNKNOWN_OPERATOR, ValueType.ATTRIBUTE);
  }
}
