/*
 * Builds a plugin resource from a local path by normalizing it to an absolute path, reading its
 * basic attributes once and copying its name, folder flag, hidden flag, size and three timestamps
 * into a new resource with a random identifier. Timestamps are turned into local date-times in the
 * system default zone.
 */
package dev.brivezo.commander.workspace;

import dev.brivezo.platform.plugin.BrivezoResource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.UUID;

/**
 * A local file reopened for a saved screen, as the resource handed to its plugin.
 */
final class OpenedFile extends BrivezoResource {

    /** Reads the file's attributes into a resource; fails when the file cannot be read. */
    static OpenedFile open(Path path) throws IOException {
        // Normalizing first means "a/../b.txt" and "b.txt", resolved from the same working
        // directory, give the same stored path and name.
        final Path file = path.toAbsolutePath().normalize();
        final BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
        final OpenedFile resource = new OpenedFile();
        resource.setUuid(UUID.randomUUID().toString());
        // A root such as "/" has no file name, so the whole path string becomes the name.
        resource.setName(file.getFileName() == null ? file.toString() : file.getFileName().toString());
        resource.setPath(file);
        resource.setFolder(attributes.isDirectory());
        // Hidden status comes from a separate query, not from the attributes read above, and can
        // also throw IOException.
        resource.setHidden(Files.isHidden(file));
        resource.setLength(attributes.size());
        resource.setLastAccessDateTime(toLocal(attributes.lastAccessTime()));
        resource.setLastModifiedDateTime(toLocal(attributes.lastModifiedTime()));
        resource.setCreatedDateTime(toLocal(attributes.creationTime()));
        return resource;
    }

    private static LocalDateTime toLocal(FileTime time) {
        return LocalDateTime.ofInstant(time.toInstant(), ZoneId.systemDefault());
    }
}
