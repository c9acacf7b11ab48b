/*
 * Fluent builder whose self() returns this, fixing the generic type to FluentChain.
 */
package com.apptimize;

class FluentChain extends FluentBase<FluentChain> {
    protected FluentChain(Environment env) {
        super(env);
    }

    @Override
    protected FluentChain self() {
        return this;
    }
}
