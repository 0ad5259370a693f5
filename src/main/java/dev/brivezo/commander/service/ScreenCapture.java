package dev.brivezo.commander.service;

import java.awt.Rectangle;
import java.awt.Robot;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

/**
 * Saves a screenshot of a screen area as a PNG under {@code <home>/screenshots} (the developer-mode
 * window capture).
 */
public class ScreenCapture {

    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    /** Captures {@code bounds} and returns the file written. */
    public Path capture(Rectangle bounds) throws Exception {
        var image = new Robot().createScreenCapture(bounds);
        Path directory = Files.createDirectories(AppPaths.resolve("screenshots"));
        Path file = directory.resolve("brivezo-" + FILE_TIME.format(LocalDateTime.now()) + ".png");
        if (!ImageIO.write(image, "png", file.toFile())) {
            throw new IllegalStateException("No PNG writer available");
        }
        return file;
    }
}
