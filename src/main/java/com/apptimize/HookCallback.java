package com.apptimize;

/** A controller's registration with the method hooks. */
class HookCallback {
    final ExperimentController owner;

    HookCallback(ExperimentController owner) {
        this.owner = owner;
    }
}
