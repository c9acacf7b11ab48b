/*
 * The base for records that carry a set of experiment ids and a list of timestamp entries.
 * getFlags wraps the record itself in an IdListPayload. The static accessors return these live
 * collections, not copies.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A record of experiment ids and their timestamp entries; its payload is an IdListPayload. */
abstract class IdListSourceType<S extends IdListSourceType<S>> extends SourceType<S> {
    /**
     * A set, so adding an id twice keeps a single copy.
     */
    final Set<Long> ids = new HashSet<>();
    /**
     * A list: it keeps insertion order and allows duplicates.
     */
    final List<TimestampTriple> entries = new ArrayList<>();

    IdListSourceType(Environment environment) {
        super(environment);
    }

    @Override
    IdListPayload getFlags() {
        return new IdListPayload(this);
    }

    static Collection<Long> getIds(IdListSourceType<?> source) {
        return source.ids;
    }

    static Collection<TimestampTriple> getEntries(IdListSourceType<?> source) {
        return source.entries;
    }
}
