/*
 * Collects plugin bundles from three places in a fixed order and registers every plugin each
 * bundle declares. Zip bundles are unpacked first into a folder named after the zip's SHA-256, so
 * unchanged content is reused. Each bundle's jars get one URLClassLoader, which all of that
 * bundle's plugins share. The scan runs once on the injected executor, and loadAll and whenReady
 * hand out the same future, which that run completes.
 */
package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.commander.service.AppPaths;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

/**
 * Finds the plugin bundles and registers their plugins, once per run. A bundle is a folder with a
 * {@code plugin.json} and its jars, or a zip of one. Bundles come from the {@code plugins/} folder in
 * the working directory (the core plugins), from {@code <home>/plugins/installed} (downloaded updates)
 * and from the approved local plugins. Each bundle gets a class loader of its own.
 */
@Slf4j
public class PluginScanner {

    /**
     * The file that marks a folder as a bundle; inside a zip it must sit at the root or directly
     * in one top folder.
     */
    static final String MANIFEST = "plugin.json";

    @Inject
    private Executor executor;
    @Inject
    private PluginDescriptorReader descriptorReader;
    @Inject
    private PluginRegistry registry;
    @Inject
    private LocalPluginManager localPlugins;

    /**
     * Completed by the single scan run, normally or exceptionally; whenReady called before loadAll
     * waits until some caller starts the scan.
     */
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    private final AtomicBoolean started = new AtomicBoolean();

    /** Starts the scan on the first call; every call returns the same completion. */
    public CompletableFuture<Void> loadAll() {
        // Only the first caller schedules the scan; later calls get the same future, even after it
        // has failed.
        if (started.compareAndSet(false, true)) {
            executor.execute(() -> {
                try {
                    scan();
                    ready.complete(null);
                } catch (RuntimeException | Error e) {
                    log.error("Plugin scan failed: {}", e.toString(), e);
                    // loadBundle catches failures per bundle, so only errors outside it end here;
                    // completing exceptionally keeps waiters from hanging.
                    ready.completeExceptionally(e);
                }
            });
        }
        return ready;
    }

    /** Completes when the first scan has registered the plugins. */
    public CompletableFuture<Void> whenReady() {
        return ready;
    }

    /**
     * Resolved against the working directory at the moment of the call.
     */
    static Path coreDirectory() {
        return Path.of("plugins").toAbsolutePath();
    }

    static Path installedDirectory() {
        return AppPaths.resolve("plugins", "installed");
    }

    /**
     * Registration order is core folders, then installed zips, then approved local bundles, each
     * source in sorted path order. Only core folders with a plugin.json directly inside count, the
     * installed folder contributes zips only, and only local bundles are registered with local set
     * to true.
     */
    private void scan() {
        try (Stream<Path> dirs = listSorted(coreDirectory())) {
            dirs.filter(dir -> Files.isRegularFile(dir.resolve(MANIFEST))).forEach(dir -> loadBundle(dir, false));
        }
        try (Stream<Path> zips = listSorted(installedDirectory())) {
            zips.filter(PluginScanner::isZip).forEach(zip -> loadBundle(zip, false));
        }
        localPlugins.approvedBundles().forEach(zip -> loadBundle(zip, true));
        log.info("Plugin scan done: {} plugin(s) registered", registry.getPluginMetadata().size());
    }

    /** Loads a bundle folder or zip and registers its plugins; returns the ids registered. */
    List<String> loadBundle(Path bundle, boolean local) {
        // On any IOException or RuntimeException the error is logged and the list is returned as
        // it stands, holding any ids registered before the failure.
        List<String> registered = new ArrayList<>();
        try {
            Path dir = isZip(bundle) ? unpack(bundle) : bundle;
            List<PluginMetadata> declarations = descriptorReader.readManifest(dir);
            List<URL> jars = new ArrayList<>();
            // Depth 2 finds jars in the bundle root or one folder down: lib/a.jar is found, but
            // lib/x/b.jar is not.
            try (Stream<Path> files = Files.walk(dir, 2)) {
                // Sorting keeps the class path order the same from run to run.
                for (Path jar : files.filter(file -> file.toString().endsWith(".jar")).sorted().toList()) {
                    jars.add(jar.toUri().toURL());
                }
            }
            // The parent is the application's loader, so plugins can see its classes; the loader
            // is created even when there are no jars.
            ClassLoader loader = new URLClassLoader("plugin:" + bundle.getFileName(), jars.toArray(URL[]::new),
                    PluginScanner.class.getClassLoader());
            for (PluginMetadata declaration : declarations) {
                // Only ids for which register returns true are reported.
                if (registry.register(declaration, loader, bundle, local)) {
                    registered.add(declaration.id());
                }
            }
        } catch (IOException | RuntimeException e) {
            log.error("Could not load plugin bundle {}: {}", bundle, e.toString(), e);
        }
        return registered;
    }

    /** Unpacks a zip bundle once per content into {@code <home>/plugins/unpacked/<sha-256>}. */
    static Path unpack(Path zip) throws IOException {
        // The folder is keyed by content, so a changed zip unpacks into a new folder and the same
        // bytes are unpacked only once.
        Path target = AppPaths.resolve("plugins", "unpacked", sha256(zip));
        // An unpack counts as finished only when the manifest sits at the top of the target.
        if (Files.isRegularFile(target.resolve(MANIFEST))) {
            return target;
        }
        // Extraction goes into a sibling ".part" folder, and anything left there by an earlier
        // interrupted run is removed first.
        Path partial = Files.createDirectories(target.getParent()).resolve(target.getFileName() + ".part");
        FileUtils.deleteDirectory(partial.toFile());
        try (ZipFile file = new ZipFile(zip.toFile())) {
            String prefix = bundlePrefix(file);
            for (ZipEntry entry : file.stream().toList()) {
                // With prefix "demo/", an entry "other/x.jar" is skipped; with the root prefix ""
                // every file is kept.
                if (entry.isDirectory() || !entry.getName().startsWith(prefix)) {
                    continue;
                }
                Path out = partial.resolve(entry.getName().substring(prefix.length())).normalize();
                // An entry whose normalized path lands outside the partial folder aborts the whole
                // unpack with an IOException.
                if (!out.startsWith(partial)) {
                    throw new IOException("Bundle entry leaves its folder: " + entry.getName());
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = file.getInputStream(entry)) {
                    Files.copy(in, out);
                }
            }
        }
        FileUtils.deleteDirectory(target.toFile());
        // The finished folder only appears under its final name once complete; any target folder
        // without a manifest is removed first.
        Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE);
        return target;
    }

    /** The bytes of the zip bundle's {@code plugin.json}. */
    static byte[] manifestBytes(ZipFile file) throws IOException {
        try (InputStream in = file.getInputStream(file.getEntry(bundlePrefix(file) + MANIFEST))) {
            return in.readAllBytes();
        }
    }

    /** The folder inside the zip that holds {@code plugin.json}: the root or one top folder. */
    private static String bundlePrefix(ZipFile file) throws IOException {
        // Accepts "plugin.json" or a name whose only slash comes just before it, and the shortest
        // wins. For "demo/plugin.json" (16 chars), the slash is at 4 = 16 − 11 − 1, giving the
        // prefix "demo/".
        return file.stream()
                .map(ZipEntry::getName)
                .filter(name -> name.equals(MANIFEST) || name.endsWith("/" + MANIFEST)
                        && name.indexOf('/') == name.length() - MANIFEST.length() - 1)
                .min(Comparator.comparingInt(String::length))
                .map(name -> name.substring(0, name.length() - MANIFEST.length()))
                .orElseThrow(() -> new IOException("No " + MANIFEST + " in " + file.getName()));
    }

    /**
     * Reads the file in 64 KiB chunks and returns the digest as 64 lowercase hex characters.
     */
    static String sha256(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The extension check ignores case, and a folder named "x.zip" does not count.
     */
    static boolean isZip(Path path) {
        return Files.isRegularFile(path) && path.getFileName().toString().toLowerCase().endsWith(".zip");
    }

    /**
     * A missing or unreadable folder gives an empty stream so the scan goes on; the caller closes
     * the returned stream.
     */
    private static Stream<Path> listSorted(Path dir) {
        if (!Files.isDirectory(dir)) {
            return Stream.empty();
        }
        try {
            return Files.list(dir).sorted();
        } catch (IOException e) {
            log.warn("Could not list plugin folder {}: {}", dir, e.toString());
            return Stream.empty();
        }
    }
}
