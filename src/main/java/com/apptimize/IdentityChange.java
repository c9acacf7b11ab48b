package com.apptimize;

/** The record that the session's identity changed; it names the identity before. */
class IdentityChange extends FluentBase<IdentityChange> {
    IdentityChange() {
        super(Environment.IDENTITY_CHANGE);
    }

    @Override
    protected IdentityChange self() {
        return this;
    }
}
