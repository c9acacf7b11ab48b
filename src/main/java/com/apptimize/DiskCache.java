package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

/** The images kept on disk, a file for each URI; past a size limit the least recently used go first. */
final class DiskCache {
    static final String DIRECTORY = "apptimize-images";
    static final long LIMIT = 4L << 20;
    private final ImageLoader owner;
    private final File directory;

    /** @param directory where the files go; null for the owner's cache directory */
    DiskCache(ImageLoader owner, File directory) {
        this.owner = owner;
        this.directory = directory;
    }

    private File directory() {
        File dir = directory != null ? directory : new File(owner.loader.context.getCacheDir(), DIRECTORY);
        dir.mkdirs();
        return dir;
    }

    private File file(URI uri) {
        return new File(directory(), UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)).toString());
    }

    synchronized void store(URI uri, byte[] bytes) {
        try {
            Files.write(file(uri).toPath(), bytes);
        } catch (IOException e) {
            Logger.warn(ImageLoader.logTag, "Could not keep " + uri, e);
        }
    }

    /** @return the image's bytes, or null when they are not kept */
    synchronized byte[] read(URI uri) {
        File file = file(uri);
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            Logger.warn(ImageLoader.logTag, "Could not read " + uri, e);
            return null;
        }
    }

    synchronized void markUsed(URI uri) {
        file(uri).setLastModified(System.currentTimeMillis());
    }

    synchronized void cleanUpIfNecessary() {
        File[] files = directory().listFiles();
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; total > LIMIT; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
