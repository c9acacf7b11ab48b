/*
 * A static factory for identity-change records; each call returns a new IdentityChange with no
 * identity set.
 */
package com.apptimize;

/** Makes identity-change records. */
final class IdentityChangeFactory {
    private IdentityChangeFactory() {
    }

    static IdentityChange newIdentityChange() {
        return new IdentityChange();
    }
}
