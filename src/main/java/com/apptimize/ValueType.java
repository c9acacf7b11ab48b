package com.apptimize;

/** The kind of operand a targeting condition's operator takes. */
enum ValueType {
    SCALAR, SCALAR_LIST, STRING_SET, OBJECT, CONDITION_LIST, ATTRIBUTE, UNKNOWN
}
