package com.apptimize;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Storage that is held open, and locked, around each access. */
interface Storage {
    void open() throws IOException;

    void close() throws IOException;

    /** The stored event records, one JSON object a line; called while open. */
    String read() throws IOException;

    void write(String records) throws IOException;

    default Session session() {
        return new Session(this);
    }

    /** Access to the stored event records through a reader or a writer, each holding the storage until closed. */
    final class Session {
        private final Storage storage;

        Session(Storage storage) {
            this.storage = storage;
        }

        Sendable reader() {
            return new Writer(storage);
        }

        Writer writer() {
            return new Writer(storage);
        }
    }

    /** The stored records, read when the storage is opened; flush() writes them back. */
    final class Writer implements Sendable {
        private final Storage storage;
        final List<String> records = new ArrayList<>();
        private boolean open;

        Writer(Storage storage) {
            this.storage = storage;
            try {
                storage.open();
                open = true;
                for (String line : storage.read().split("\n")) {
                    if (!line.isEmpty()) {
                        records.add(line);
                    }
                }
            } catch (IOException e) {
                close();
                throw new UncheckedIOException(e);
            }
        }

        /** @return the last stored record, which holds the session's state, or null when none is stored */
        @Override
        public JSONObject readJson() {
            return records.isEmpty() ? null : new JSONObject(records.get(records.size() - 1));
        }

        @Override
        public int count() {
            return records.size();
        }

        /** Ends the read: the storage is released at once. */
        @Override
        public void complete() {
            close();
        }

        /** Drops the records the server has taken, known by their sequence numbers. */
        void sendJson(List<JSONObject> sent) {
            Set<Long> sequences = new HashSet<>();
            for (JSONObject record : sent) {
                sequences.add(ConfigFlags.getSequence(record));
            }
            for (Iterator<String> i = records.iterator(); i.hasNext(); ) {
                if (sequences.contains(ConfigFlags.getSequence(new JSONObject(i.next())))) {
                    i.remove();
                }
            }
        }

        void flush() {
            try {
                storage.write(String.join("\n", records));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void close() {
            if (open) {
                open = false;
                try {
                    storage.close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }
}
