package com.apptimize;

/** A binding of an experiment's changes to a screen, a page or an object of the app. */
final class BindingList {
}
