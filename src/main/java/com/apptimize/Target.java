package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** A place of the app's screens that visual experiments bind to: it has a state, a path of bindings and places below it. */
interface Target {
    JSONObject toJson();

    void collectChildren(Set<Target> set);

    ProviderFactory getState();

    /** The bindings from the screen down to this place; a new list each time. */
    List<BindingList> getDescriptors();

    void notifyChanged(boolean force, Set<Target> set);
}
