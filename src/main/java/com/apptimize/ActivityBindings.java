package com.apptimize;

import java.util.ArrayList;

/** The bindings of a followed activity without a visual state: its own binding. */
final class ActivityBindings extends ArrayList<BindingList> {
    ActivityBindings(ViewEventManager owner, BindingList binding) {
        add(binding);
    }
}
