package com.apptimize;

import java.util.EnumSet;
import java.util.Set;

/** Which attributes a look-up of the variables takes: those of the scopes it names. */
final class VariableFilter {
    final Set<AttributeScope> scopes;

    private VariableFilter(Set<AttributeScope> scopes) {
        this.scopes = scopes;
    }

    /** The user's and the device's attributes. */
    static VariableFilter all() {
        return new VariableFilter(EnumSet.allOf(AttributeScope.class));
    }
}
