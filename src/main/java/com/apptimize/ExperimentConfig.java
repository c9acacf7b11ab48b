/*
 * Holds one parsed experiment configuration as an immutable value and converts it to and from
 * org.json objects. fromJson checks the required fields, parses the optional arrays into child
 * configs through their own parse methods with a shared CacheConfig, and passes everything to the
 * private constructor, which copies each list into an unmodifiable one. toJson writes the scalars,
 * tags, keys and non-empty child arrays back out, and hands the same object to the targeting and
 * action parts. Query methods either return the stored lists or fill a fresh list by handing a
 * visitor or collector to run.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both ConfigSource2 and ConfigNode, so one instance can be read for its version, keys
 * and conditions and can also be visited through acceptVisitor.
 */
public class ExperimentConfig extends ConfigBase implements ConfigSource2, ConfigNode
{
    /**
     * fromJson accepts only the value 4 here, so every instance it builds carries that id.
     */
    private final int variantId;
    private final String experimentName;
    private final int version;
    /**
     * Like the four child lists below, tags and keys are unmodifiable copies set once by the
     * constructor.
     */
    private final List<String> tags;
    private final List<String> keys;
    private final TargetingConfig targeting;
    private final ActionConfig actions;
    private final List<BindingConfig> bindings;
    private final List<FilterConfig> filters;
    private final List<HookConfig> hooks;
    private final List<ExtraConfig> extras;

    /**
     * Copies every list argument into a new ArrayList before wrapping it, so later changes to the
     * caller's lists never reach this object and getters can return the fields directly. A null
     * list argument throws NullPointerException from the ArrayList copy constructor; targeting and
     * actions are stored as given.
     */
    private ExperimentConfig(int variantId, String experimentName, int version, List<String> tags, List<String> keys, TargetingConfig targeting, ActionConfig actions, List<BindingConfig> bindings, List<FilterConfig> filters, List<HookConfig> hooks, List<ExtraConfig> extras)
    {
        this.variantId = variantId;
        this.experimentName = experimentName;
        this.version = version;
        this.tags = Collections.unmodifiableList(new ArrayList<String>(tags));
        this.keys = Collections.unmodifiableList(new ArrayList<String>(keys));
        this.targeting = targeting;
        this.actions = actions;
        this.bindings = Collections.unmodifiableList(new ArrayList<BindingConfig>(bindings));
        this.filters = Collections.unmodifiableList(new ArrayList<FilterConfig>(filters));
        this.hooks = Collections.unmodifiableList(new ArrayList<HookConfig>(hooks));
        this.extras = Collections.unmodifiableList(new ArrayList<ExtraConfig>(extras));
    }

    @Override
    public JSONObject toJson()
    {
        // Any exception thrown while building leaves through rethrow unchanged rather than
        // wrapped, including a checked JSONException from put or a failure in a child toJson.
        try
        {
            boolean debug = Hashing.debug;
            JSONObject json = new JSONObject();

            json.put(FIELD_NAMES[1], this.variantId);
            json.put(FIELD_NAMES[8], this.experimentName);
            json.put(FIELD_NAMES[5], this.version);

            // Tags are written only when present, whereas keys below are always written even when
            // the list is empty.
            if (!this.tags.isEmpty())
            {
                JSONArray tags = new JSONArray();
                for (String tag : this.tags)
                {
                    tags.put(tag);
                    if (debug) break;
                }
                json.put(FIELD_NAMES[3], tags);
            }

            JSONArray keys = new JSONArray();
            for (String key : this.keys)
            {
                keys.put(key);
                if (debug) break;
            }
            json.put(FIELD_NAMES[2], keys);

            // Targeting and actions get no key of their own here; each is passed the object under
            // construction.
            this.targeting.writeJson(json);
            this.actions.writeJson(json);

            // Each child list becomes an array of its elements' toJson results, and an empty list
            // leaves its key out entirely.
            if (!this.bindings.isEmpty())
            {
                JSONArray bindings = new JSONArray();
                for (BindingConfig binding : this.bindings)
                {
                    bindings.put(binding.toJson());
                    if (debug) break;
                }
                json.put(FIELD_NAMES[7], bindings);
            }

            if (!this.filters.isEmpty())
            {
                JSONArray filters = new JSONArray();
                for (FilterConfig filter : this.filters)
                {
                    filters.put(filter.toJson());
                    if (debug) break;
                }
                json.put(FIELD_NAMES[6], filters);
            }

            if (!this.hooks.isEmpty())
            {
                JSONArray hooks = new JSONArray();
                for (HookConfig hook : this.hooks)
                {
                    hooks.put(hook.toJson());
                    if (debug) break;
                }
                json.put(FIELD_NAMES[4], hooks);
            }

            if (!this.extras.isEmpty())
            {
                JSONArray extras = new JSONArray();
                for (ExtraConfig extra : this.extras)
                {
                    extras.put(extra.toJson());
                    if (debug) break;
                }
                json.put(FIELD_NAMES[0], extras);
            }

            return json;
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public static ExperimentConfig fromJson(JSONObject json, CacheConfig context)
    {
        try
        {
            boolean debug = Hashing.debug;
            // getInt throws a JSONException when the field is missing or not numeric, so an absent
            // id fails here; a present id other than 4 is rejected with an EvaluationException.
            int variantId = json.getInt(FIELD_NAMES[16]);
            if (variantId != 4)
            {
                throw new EvaluationException(FIELD_NAMES[9]);
            }

            String experimentName = json.getString(FIELD_NAMES[11]);
            // getString already throws when the key is missing; this test additionally rejects an
            // empty name before any other field is read.
            if (experimentName == null || "".equals(experimentName))
            {
                throw new EvaluationException(FIELD_NAMES[20]);
            }

            int version = json.getInt(FIELD_NAMES[13]);

            List<String> tags = new ArrayList<String>();
            // optJSONArray returns null when the key is absent or not an array, which makes tags
            // optional; keys are read with getJSONArray below, which throws instead, so keys are
            // required.
            JSONArray tagsArray = json.optJSONArray(FIELD_NAMES[12]);
            if (tagsArray != null)
            {
                for (int i = 0; i != tagsArray.length(); i++)
                {
                    tags.add(tagsArray.getString(i));
                    if (debug)
                    {
                        Logger.counter++;
                        break;
                    }
                }
            }

            List<String> keys = new ArrayList<String>();
            JSONArray keysArray = json.getJSONArray(FIELD_NAMES[18]);
            for (int i = 0; i != keysArray.length(); i++)
            {
                final String key = keysArray.getString(i);
                // Each key must be non-empty and at least one must exist: for ["a", ""] parsing
                // fails at index 1, and for [] it fails after the loop.
                if (key == null || "".equals(key))
                {
                    throw new EvaluationException(FIELD_NAMES[14]);
                }
                keys.add(key);
                if (debug) break;
            }
            if (keys.size() == 0)
            {
                throw new EvaluationException(FIELD_NAMES[15]);
            }

            // Both parts receive the whole top-level object and the shared context, and a failure
            // in either aborts the whole parse.
            TargetingConfig targetings = TargetingConfig.parse(json, context);
            ActionConfig action = ActionConfig.parse(json, context);

            // Bindings, filters, hooks and extras are optional; each element that is present must
            // be a JSON object, since getJSONObject throws otherwise.
            List<BindingConfig> bindings = new ArrayList<BindingConfig>();
            JSONArray bindingsArray = json.optJSONArray(FIELD_NAMES[21]);
            if (bindingsArray != null)
            {
                for (int i = 0; i != bindingsArray.length(); i++)
                {
                    bindings.add(BindingConfig.parse(bindingsArray.getJSONObject(i), context));
                    if (debug) break;
                }
            }

            List<FilterConfig> filters = new ArrayList<FilterConfig>();
            JSONArray filtersArray = json.optJSONArray(FIELD_NAMES[17]);
            if (filtersArray != null)
            {
                for (int i = 0; i != filtersArray.length(); i++)
                {
                    filters.add(FilterConfig.parse(filtersArray.getJSONObject(i), context));
                    if (debug) break;
                }
            }

            List<HookConfig> hooks = new ArrayList<HookConfig>();
            JSONArray hooksArray = json.optJSONArray(FIELD_NAMES[10]);
            if (hooksArray != null)
            {
                for (int i = 0; i != hooksArray.length(); i++)
                {
                    hooks.add(HookConfig.parse(hooksArray.getJSONObject(i), context));
                    if (debug) break;
                }
            }

            List<ExtraConfig> extras = new ArrayList<ExtraConfig>();
            JSONArray extrasArray = json.optJSONArray(FIELD_NAMES[19]);
            if (extrasArray != null)
            {
                for (int i = 0; i < extrasArray.length(); i++)
                {
                    extras.add(ExtraConfig.parse(extrasArray.getJSONObject(i), context));
                    if (debug) break;
                }
            }

            return new ExperimentConfig(variantId, experimentName, version, tags, keys, targetings, action, bindings, filters, hooks, extras);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    @Override
    public int getVersion()
    {
        return this.version;
    }

    @Override
    public List<String> getKeys()
    {
        // The list is unmodifiable, so a caller trying to change it gets an
        // UnsupportedOperationException.
        return this.keys;
    }

    @Override
    public List<Condition> getTargetingConditions()
    {
        // Delegates to the parsed targeting part; no copy is made here.
        return this.targeting.getConditions();
    }

    @Override
    public List<Condition> getActionConditions()
    {
        return this.actions.getConditions();
    }

    public List<ExtraConfig> getExtras()
    {
        return this.extras;
    }

    public Experiment findById(final long experimentId)
    {
        // The reference starts out null, so the method returns null unless the visitor stored an
        // experiment while run executed.
        final AtomicReference<Experiment> result = new AtomicReference<Experiment>();
        this.run(new ResultTask(new FindByTimeVisitor(this, experimentId, result)));

        return result.get();
    }

    @Override
    public List<ExperimentBundle> getBundles()
    {
        // Each call builds a new mutable list, gives it to BundleCollector, runs the wrapped
        // collector against this config and returns the list, so callers may modify the result
        // freely.
        final ArrayList<ExperimentBundle> list = new ArrayList<ExperimentBundle>();
        this.run(new EventBus(new BundleCollector(this, list)));

        return list;
    }

    public List<HookConfig> getHooks()
    {
        return hooks;
    }

    public List<Experiment> getFilterList()
    {
        // Follows the same pattern as getBundles with ExperimentCollector; the result is a fresh
        // list on every call.
        final ArrayList<Experiment> list = new ArrayList<Experiment>();
        this.run(new EventBus(new ExperimentCollector(this, list)));

        return list;
    }

    public List<BindingEntry> getBindingList()
    {
        // Follows the same pattern with BindingCollector, returning a fresh list per call.
        final ArrayList<BindingEntry> list = new ArrayList<BindingEntry>();
        this.run(new EventBus(new BindingCollector(this, list)));

        return list;
    }

    @Override
    public boolean acceptVisitor(Key key)
    {
        // Double dispatch: the key decides what to do with this config, and its boolean result is
        // returned unchanged.
        return key.visit(this);
    }

    @Override
    public List<ConfigNode> getAllConfigs()
    {
        // Concatenates the child configs in the order bindings, filters, hooks, extras; targeting
        // and actions are not included in the result.
        final List list = new ArrayList();
        list.addAll(bindings);
        list.addAll(filters);
        list.addAll(hooks);
        list.addAll(extras);

        return Collections.unmodifiableList(list);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to the type parameter is erased at run time, so the original throwable is
        // thrown as is; the RuntimeException return type lets callers write throw rethrow(...) so
        // the compiler treats the catch block as ending abruptly.
        throw (T) thrown;
    }

    /**
     * Filled once by the static initializer; entries serve as JSON keys and as exception messages.
     */
    private static final String[] FIELD_NAMES;

    static
    {
        // Each entry is XOR-masked with a repeating five-value key
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        // Each entry is decoded on its own; position 7, for example, takes the mask from case 2
        // because 7 % 5 is 2, and applying XOR with the same mask reverses itself.
        for (int index = 0; index < encoded.length; index++)
        {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length)
            {
                int mask;
                switch (position % 5)
                {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 49;
                        break;
                    case 2:
                        mask = 80;
                        break;
                    case 3:
                        mask = 44;
                        break;
                    default:
                        mask = 36;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            // Interning lets equal decoded names share one String instance.
            decoded[index] = new String(chars).intern();
        }
        FIELD_NAMES = decoded;
    }
}
