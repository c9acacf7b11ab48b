package com.apptimize;

/** The kinds of attributes the SDK keeps, each describing the user or the device. */
enum AttributeType {
    /** the app's attributes of its user */
    b(AttributeScope.USER),
    /** the attributes the app's attribute source gives */
    d(AttributeScope.DEVICE),
    /** the app's attributes of the device */
    e(AttributeScope.DEVICE),
    f(AttributeScope.USER),
    g(AttributeScope.USER),
    i(AttributeScope.USER),
    j(AttributeScope.USER),
    /** the user's participation counts */
    k(AttributeScope.USER);

    final AttributeScope scope;

    AttributeType(AttributeScope scope) {
        this.scope = scope;
    }
}
