package com.apptimize;

/** A binding as a walk collects it. */
interface BindingEntry extends ConfigNode {
}
