package com.apptimize;

import java.util.ArrayList;

/** The bindings of a followed page without a visual state: its own binding. */
final class PageBindings extends ArrayList<BindingList> {
    PageBindings(ViewEventManager owner, BindingList binding) {
        add(binding);
    }
}
