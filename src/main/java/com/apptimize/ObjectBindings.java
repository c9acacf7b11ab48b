package com.apptimize;

import java.util.ArrayList;

/** The bindings of a followed object without a visual state: its own binding. */
final class ObjectBindings extends ArrayList<BindingList> {
    ObjectBindings(ViewEventManager owner, BindingList binding) {
        add(binding);
    }
}
