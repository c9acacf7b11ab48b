/*
 * Lists the condition operators; fromString maps a name to its constant by an exact,
 * case-sensitive match.
 */
package com.apptimize;

/** A targeting condition's operator; its JSON name is the constant's name. */
enum Operator {
    EQUALS, NOT_EQUALS, MATCHES_REGEX, NOT_MATCHES_REGEX,
    GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL,
    IS_TRUE, FILTER, ANY_MATCH, NONE_MATCH, INTERSECTS,
    ALL, ANY, NOT, IS_UNDETERMINED, IS_DETERMINED,
    NOT_EXISTS, EXISTS, HAS_ATTRIBUTE, NOT_HAS_ATTRIBUTE, IS_KNOWN_OPERATOR, IS_UNKNOWN_OPERATOR,
    UNDEFINED;

    static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator.name().equals(name)) {
                return operator;
            }
        }
        // Unknown or null names, and lower-case spellings, yield UNDEFINED instead of an
        // exception.
        return UNDEFINED;
    }
}
