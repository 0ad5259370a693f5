/*
 * Builds the plugin subsystem for tests and produces plugin bundle zips. injector sets the
 * brivezo.home property and binds the plugin classes as singletons, with an executor that runs
 * tasks on the calling thread and fixed feed URLs. writeBundle generates one Java class per id
 * from a template and compiles it with the system compiler against the plugin API only. It packs
 * the classes into a jar and zips that jar with a plugin.json manifest under bundle/. messages
 * attaches a recording listener to a bus and returns its live list.
 */
package dev.brivezo.commander.plugin;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.name.Names;

import dev.brivezo.commander.service.SettingsStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Test fixture: an injector over a temporary home, and plugin bundle zips whose plugin classes are
 * compiled here, so that they are reachable only through the bundle's own class loader.
 */
public final class PluginBundles {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private PluginBundles() {
    }

    /** The plugin parts wired as ApplicationModule does, over the home {@code home}. */
    public static Injector injector(Path home) {
        return injector(home, "");
    }

    /** The same with the plugin update feed at {@code feedUrl}. */
    public static Injector injector(Path home, String feedUrl) {
        // Process-wide property, so the most recent call decides the home for every later lookup
        // in this JVM.
        System.setProperty("brivezo.home", home.toString());
        return Guice.createInjector(binder -> {
            // Runs each task on the submitting thread, so submitted work finishes before the
            // submit call returns.
            binder.bind(Executor.class).toInstance(Runnable::run);
            binder.bind(ObjectMapper.class).toInstance(JsonMapper.builder().build());
            // Each interface is bound to its concrete singleton, so both keys resolve to one
            // shared instance.
            binder.bind(SettingsStore.class).in(Singleton.class);
            binder.bind(BrivezoSettings.class).to(SettingsStore.class);
            binder.bind(PluginEventBus.class).in(Singleton.class);
            binder.bind(BrivezoEventBus.class).to(PluginEventBus.class);
            binder.bind(PluginContextImpl.class).in(Singleton.class);
            binder.bind(BrivezoPluginContext.class).to(PluginContextImpl.class);
            binder.bind(PluginRegistry.class).in(Singleton.class);
            binder.bind(PluginScanner.class).in(Singleton.class);
            binder.bind(LocalPluginManager.class).in(Singleton.class);
            binder.bind(PluginLifecycle.class).in(Singleton.class);
            // Named constants injected into the plugin classes. The blacklist URL is the same
            // constant on every call.
            binder.bindConstant().annotatedWith(Names.named("plugin.update.url")).to(feedUrl);
            binder.bindConstant().annotatedWith(Names.named("plugin.blacklist.url")).to("");
        });
    }

    /** The types of the bus messages of the given types, in the order they are sent from now on. */
    public static List<String> messages(BrivezoEventBus bus, String... types) {
        // Copy-on-write, so the test can read it while a sender thread appends.
        List<String> seen = new CopyOnWriteArrayList<>();
        bus.subscribe(new BrivezoEventListener() {
            @Override
            public boolean isMessageSupported(String type) {
                // Exact match against the requested types.
                return List.of(types).contains(type);
            }

            @Override
            public void handleMessage(Object source, String type, Map<String, Object> data, BrivezoPluginCallback callback) {
                // Only the type is kept. Source and data are dropped, and the callback is never
                // used.
                seen.add(type);
            }
        });
        // Returned live, so messages sent later keep appending to it.
        return seen;
    }

    /**
     * Writes a zip bundle (plugin.json + one jar) declaring one FilePanel plugin per id, in version 1.0.0.
     * Each plugin sends {@code test.unloaded} when it is unloaded.
     */
    public static Path writeBundle(Path zip, String... ids) throws IOException {
        // Fixed version 1.0.0, with the varargs turned into a list.
        return writeBundle(zip, "1.0.0", List.of(ids));
    }

    /** The same in another version. */
    public static Path writeBundle(Path zip, String version, List<String> pluginIds) throws IOException {
        String[] ids = pluginIds.toArray(String[]::new);
        // A new temporary directory per call holds the sources, the classes and the jar.
        Path work = Files.createTempDirectory("bundle");
        StringBuilder plugins = new StringBuilder();
        List<Path> sources = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            // The name joins the index and the hex hash of the zip path, for example Panel0x
            // followed by that hex for the first id. Bundles written to different paths therefore
            // get distinct class names.
            String simpleName = "Panel" + i + "x" + Integer.toHexString(zip.hashCode());
            sources.add(Files.writeString(work.resolve(simpleName + ".java"), SOURCE.replace("NAME", simpleName)));
            // Manifest entries are joined by commas, with none before the first. Each entry maps
            // the generated class in package demo to its id and gives the display name Plugin
            // followed by the id.
            plugins.append(i == 0 ? "" : ",").append("""
                    {"class":"demo.%s","type":"FilePanel","id":"%s","name":"Plugin %s","author":"Tester",
                     "license":"MIT","developer":"Community"}""".formatted(simpleName, ids[i], ids[i]));
        }
        // The classpath holds only the plugin API location, so the generated classes can reference
        // nothing else from the test classpath.
        List<String> args = new ArrayList<>(List.of("-d", work.resolve("classes").toString(),
                "-cp", apiLocation()));
        sources.forEach(source -> args.add(source.toString()));
        // Null streams fall back to the compiler's defaults. A nonzero exit code means compilation
        // failed.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)) != 0) {
            throw new IOException("Plugin classes did not compile");
        }
        Path jar = work.resolve("plugin.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> classes = Files.walk(work.resolve("classes"))) {
            // Entry names are paths relative to the classes folder, so each class keeps its demo
            // package path inside the jar.
            for (Path file : classes.filter(Files::isRegularFile).toList()) {
                add(out, work.resolve("classes").relativize(file).toString(), Files.readAllBytes(file));
            }
        }
        // schemaVersion and platformSdkVersion are fixed, and only the bundle version varies.
        String manifest = """
                {"schemaVersion":1,"version":"%s","platformSdkVersion":"1.0","plugins":[%s]}""".formatted(version, plugins);
        // Creates the target folder if needed, for example plugins/installed under a fresh home.
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Both entries sit under bundle/ inside the zip.
            add(out, "bundle/plugin.json", manifest.getBytes());
            add(out, "bundle/plugin.jar", Files.readAllBytes(jar));
        }
        return zip;
    }

    /** Where the plugin API classes are (a folder or jar), whatever launched the tests. */
    private static String apiLocation() throws IOException {
        try {
            // The code source of a platform API class is a classes folder or a jar, depending on
            // how the tests were launched.
            return Path.of(BaseBrivezoPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static void add(ZipOutputStream out, String name, byte[] content) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        ((OutputStream) out).write(content);
        out.closeEntry();
    }

    /**
     * Template in which NAME is replaced by each generated class name. unload emits test.unloaded
     * through the context saved in initialize, which the tests listen for, and supports returns
     * true for any resource.
     */
    private static final String SOURCE = """
            package demo;
            import dev.brivezo.platform.plugin.*;
            import java.util.*;
            import java.util.concurrent.atomic.AtomicBoolean;
            public class NAME implements FilePanelBrivezoPlugin {
                private BrivezoPluginContext context;
                public void initialize(BrivezoPluginContext c) { context = c; }
                public void unload() { context.getEventBus().emit(this, "test.unloaded", Map.of()); }
                public BrivezoResourceData openResource(BrivezoResource r, AtomicBoolean c) { return null; }
                public MenuItemsHolder getPluginMenuItems() { return null; }
                public void act(BaseBrivezoPlugin s, String t, List<BrivezoResource> l, BrivezoResource f,
                                Map<String, Object> d, BrivezoPluginCallback c) { }
                public BrivezoResource getCurrentResource() { return null; }
                public boolean supports(BrivezoResource r) { return true; }
                public void onFocusGained() { }
                public void onFocusLost() { }
                public boolean isFocused() { return false; }
            }
            """;
}
