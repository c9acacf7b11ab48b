package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** The visual state of a followed activity, page or object: its bindings, and the tracker of its view, which takes the styles given. */
final class StyleConsumer implements Target {
    /**
     * The kinds of the bindings of what is followed: those ViewEventManager gives the same activity, page and object
     * (hidden, so empty), as either binding of one of them may be recorded and discarded.
     */
    private static final String ACTIVITY = "", PAGE = "", OBJECT = "";
    private final List<BindingList> bindings = new ArrayList<>();
    final ViewTracker root;
    private ProviderFactory provider;

    private StyleConsumer(BindingList binding, View view, ProviderFactory provider, Interceptor interceptor) {
        bindings.add(binding);
        this.provider = provider;
        root = new ViewTracker(view, this, 0, interceptor);
    }

    static StyleConsumer create(Activity activity, ProviderFactory provider, Interceptor interceptor) {
        return new StyleConsumer(BindingFactory.create(ACTIVITY, activity.getClass(), null),
                activity.getWindow().getDecorView(), provider, interceptor);
    }

    static StyleConsumer create(PageRef page, Activity activity, View view, ProviderFactory provider, Interceptor interceptor) {
        return new StyleConsumer(BindingFactory.create(PAGE, page.getObject().getClass(), activity.getClass()),
                view, provider, interceptor);
    }

    static StyleConsumer create(Object object, View view, Integer id, ProviderFactory provider, Interceptor interceptor) {
        return new StyleConsumer(BindingFactory.create(OBJECT, object.getClass(), null, id), view, provider, interceptor);
    }

    /** Takes the styles and applies them along the view tree, walked again. */
    void setProvider(ProviderFactory provider) {
        this.provider = provider;
        root.start();
        root.notifyChanged(false, new HashSet<>());
    }

    List<BindingList> getBindings() {
        return bindings;
    }

    @Override
    public JSONObject toJson() {
        return root.toJson();
    }

    @Override
    public void collectChildren(Set<Target> set) {
        set.add(root);
        root.collectChildren(set);
    }

    /** The styles stand at the place of the view. */
    @Override
    public ProviderFactory getState() {
        List<BindingList> path = root.getDescriptors();
        return path.isEmpty() ? ProviderFactory.empty() : provider.under(path.get(path.size() - 1));
    }

    @Override
    public List<BindingList> getDescriptors() {
        return new ArrayList<>(bindings);
    }

    @Override
    public void notifyChanged(boolean force, Set<Target> set) {
        root.notifyChanged(force, set);
    }
}
