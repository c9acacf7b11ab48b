package com.apptimize;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/** The record files the SDK leaves for its next start: a time in milliseconds on the first line, a message after it. */
final class CacheFiles {
    private CacheFiles() {
    }

    static File getRecordDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "records");
        directory.mkdirs();
        return directory;
    }

    static File getRecordFile(Context context, String name) {
        return new File(getRecordDirectory(context), name);
    }

    /** @return the record, or null when there is none or it cannot be read */
    static StoredRecord readRecord(Context context, CacheConfig config, String name) {
        File file = getRecordFile(context, name);
        if (!file.isFile()) {
            return null;
        }
        try {
            String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n", 2);
            return new StoredRecord(new Date(Long.parseLong(lines[0].trim())), lines.length > 1 ? lines[1] : null);
        } catch (Exception e) {
            Logger.warn(Apptimize.logTag, "Record " + name + " cannot be read", e);
            return null;
        }
    }

    /** Reads the record and deletes its file. */
    static StoredRecord consumeRecord(Context context, CacheConfig config, String name) {
        StoredRecord record = readRecord(context, config, name);
        File file = getRecordFile(context, name);
        if (file.isFile()) {
            file.delete();
        }
        return record;
    }
}
