/*
 * Stand-in for Brivezo Commander's core local-disk panel plugin (dev.brivezo.plugin.core.panel.fs),
 * which is not in this repository. It lists local folders and runs the panel commands F3-F8 and the
 * sort items on real files, and offers two agent actions (list a folder, make a folder).
 */
package dev.brivezo.plugin.core.panel.fs;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.awt.Desktop;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import lombok.extern.slf4j.Slf4j;

/**
 * The local disk in a file panel: a folder's entries with {@code ..} first, and the commands that
 * view, edit, copy, move, make and delete them. Each panel has an instance of its own.
 */
@Slf4j
public class LocalDiskPanel implements FilePanelBrivezoPlugin {

    private static final String ID = "dev.brivezo.plugin.core.panel.fs";
    private static final List<String> COLUMNS = List.of("Name", "Size", "Modified");
    private static final String VIEW = "fs.view";
    private static final String EDIT = "fs.edit";
    private static final String COPY = "fs.copy";
    private static final String MOVE = "fs.move";
    private static final String MKDIR = "fs.mkdir";
    private static final String DELETE = "fs.delete";
    private static final String LIST_ACTION = "fs.list.folder";
    private static final String MAKE_ACTION = "fs.make.folder";
    private static final List<BrivezoMenuResource> MENU = List.of(
            new BrivezoMenuResource("View", "F3", VIEW),
            new BrivezoMenuResource("Edit", "F4", EDIT),
            new BrivezoMenuResource("Copy", "F5", COPY),
            new BrivezoMenuResource("Rename/Move", "F6", MOVE),
            new BrivezoMenuResource("Make Folder", "F7", MKDIR),
            new BrivezoMenuResource("Delete", "F8", DELETE),
            new BrivezoMenuResource("Name", "Ctrl+F3", "filepanel.sort.name"),
            new BrivezoMenuResource("Extension", "Ctrl+F4", "filepanel.sort.extension"),
            new BrivezoMenuResource("Modified", "Ctrl+F5", "filepanel.sort.modified.date"),
            new BrivezoMenuResource("Size", "Ctrl+F6", "filepanel.sort.size"),
            new BrivezoMenuResource("Unsorted", "Ctrl+F7", "filepanel.sort.unsorted"),
            new BrivezoMenuResource("Created", null, "filepanel.sort.created.date"),
            new BrivezoMenuResource("Accessed", null, "filepanel.sort.access.time"),
            new BrivezoMenuResource("Sort by", "Ctrl+F12", "filepanel.sort.prompt"));
    private static final Map<String, Object> PATH_INPUT = Map.of("type", "object",
            "properties", Map.of("path", Map.of("type", "string", "description", "Absolute path of the folder")),
            "required", List.of("path"), "additionalProperties", false);
    private static final List<Map<String, Object>> ACTIONS = List.of(
            Map.of("id", LIST_ACTION, "title", "List a folder", "class", "read", "input", PATH_INPUT,
                    "summary", "Lists the entries of a local folder: name, folder or not, size, modification time."),
            Map.of("id", MAKE_ACTION, "title", "Make a folder", "class", "write", "input", PATH_INPUT,
                    "summary", "Creates a local folder, and any missing folders above it."));

    private BrivezoPluginContext context;
    private volatile BrivezoResource current;
    private boolean focused;

    @Override
    public void initialize(BrivezoPluginContext context) {
        this.context = context;
    }

    @Override
    public BrivezoResourceData openResource(BrivezoResource resource, AtomicBoolean cancelled) {
        Path dir = resource.getPath().toAbsolutePath().normalize();
        List<BrivezoResource> entries = new ArrayList<>();
        try {
            if (dir.getParent() != null) {
                BrivezoResource parent = describe(dir.getParent());
                parent.setName("..");
                parent.setUuid("..");
                entries.add(parent);
            }
            entries.addAll(list(dir, cancelled));
            current = describe(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new BrivezoResourceData(COLUMNS, entries);
    }

    @Override
    public MenuItemsHolder getPluginMenuItems() {
        List<MenuItem> items = new ArrayList<>();
        Path home = Path.of(System.getProperty("user.home")).toAbsolutePath();
        items.add(new MenuItem(home.toString(), "Home (" + home + ")", resourceOf(home)));
        for (Path root : FileSystems.getDefault().getRootDirectories()) {
            items.add(new MenuItem(root.toString(), root.toString(), resourceOf(root)));
        }
        return new MenuItemsHolder("Local disks", items);
    }

    @Override
    public List<BrivezoMenuResource> menuItems(BrivezoResource resource) {
        return MENU;
    }

    /** F2: the panel commands as a menu. */
    @Override
    public List<BrivezoContextMenuItem> contextMenuItems(BrivezoResource focused, List<BrivezoResource> selected) {
        return MENU.subList(0, 6).stream().map(item -> new BrivezoContextMenuItem(item.getName(), item.getEventType(),
                true, false, DELETE.equals(item.getEventType()), null)).toList();
    }

    @Override
    public String getCurrentLocationDisplayText() {
        return current == null ? null : current.getPath().toString();
    }

    @Override
    public void act(BaseBrivezoPlugin sender, String actionType, List<BrivezoResource> selected, BrivezoResource focused,
                    Map<String, Object> data, BrivezoPluginCallback callback) {
        switch (actionType) {
            case VIEW, EDIT -> {
                BrivezoResource target = focused != null ? focused : (BrivezoResource) data.get("resource");
                // A folder is only viewed (by the agent window); a file is viewed or edited.
                if (target != null && target.getPath() != null && (VIEW.equals(actionType) || !target.isFolder())) {
                    context.getEventBus().emit(this, VIEW.equals(actionType) ? "mainpanel.view" : "mainpanel.edit",
                            Map.of("resource", target), null);
                }
            }
            case COPY, MOVE -> copyOrMove(MOVE.equals(actionType), paths(selected), sender, data);
            case MKDIR -> {
                String name = JOptionPane.showInputDialog(owner(), "New folder:", "Make folder", JOptionPane.QUESTION_MESSAGE);
                if (name != null && !name.isBlank()) {
                    try {
                        Path made = Files.createDirectories(currentPath().resolve(name.strip()));
                        data.put("result.refresh.selected.resource", describe(made));
                    } catch (IOException e) {
                        report(List.of(name + ": " + e));
                    }
                    data.put("result.refresh", true);
                }
            }
            case DELETE -> delete(paths(selected), data, callback);
            case "filepanel.goto.folder" -> {
                Object answer = JOptionPane.showInputDialog(owner(), "Folder:", "Go to folder",
                        JOptionPane.QUESTION_MESSAGE, null, null, currentPath().toString());
                if (answer instanceof String text && !text.isBlank()) {
                    Path target = currentPath().resolve(text.strip()).normalize();
                    if (Files.isDirectory(target)) {
                        // The host opens it in this panel, as it does an entry handed to another plugin.
                        context.getEventBus().emit(this, "filepanel.path.opened",
                                Map.of("resource", resourceOf(target), "resolvedFilePanelPluginId", ID), null);
                    } else {
                        report(List.of(target + " is not a folder"));
                    }
                }
            }
            case "filepanel.files.dropped" -> {
                Path folder = data.get("target") instanceof BrivezoResource target && target.getPath() != null
                        && Files.isDirectory(target.getPath()) ? target.getPath() : currentPath();
                List<String> failures = new ArrayList<>();
                for (Object dropped : (List<?>) data.get("paths")) {
                    Path source = (Path) dropped;
                    run(failures, source, () -> copyTree(source, folder.resolve(source.getFileName().toString())));
                }
                report(failures);
                data.put("result.refresh", true);
            }
            case "filepanel.path.opened" -> {
                if (Boolean.TRUE.equals(data.get("filePanelOpenExternal")) && focused != null && focused.getPath() != null) {
                    Thread.ofVirtual().start(() -> {
                        try {
                            Desktop.getDesktop().open(focused.getPath().toFile());
                        } catch (IOException | RuntimeException e) {
                            log.warn("Could not open {}: {}", focused.getPath(), e.toString());
                        }
                    });
                }
            }
            case "show.drive.information" -> {
                try {
                    FileStore store = Files.getFileStore(currentPath());
                    JOptionPane.showMessageDialog(owner(), String.format("%s%nFile system: %s (%s)%nSize: %,d bytes%nFree: %,d bytes",
                            currentPath(), store.name(), store.type(), store.getTotalSpace(), store.getUsableSpace()),
                            "Panel information", JOptionPane.INFORMATION_MESSAGE);
                } catch (IOException e) {
                    report(List.of(currentPath() + ": " + e));
                }
            }
            case "actions.describe" -> data.put("actions", ACTIONS);
            case LIST_ACTION, MAKE_ACTION -> {
                try {
                    Path path = Path.of((String) data.get("path"));
                    if (!path.isAbsolute()) {
                        throw new IOException("The path must be absolute: " + path);
                    }
                    callback.onResult(LIST_ACTION.equals(actionType) ? listing(path, callback) : made(path));
                    callback.onComplete();
                } catch (IOException | RuntimeException e) {
                    callback.onError(actionType + " failed: " + e, e);
                }
            }
            default -> {
                // visibility changes, workspace requests and other panels' commands need nothing here
            }
        }
    }

    @Override
    public BrivezoResource getCurrentResource() {
        return current;
    }

    /** Local folders. */
    @Override
    public boolean supports(BrivezoResource resource) {
        return resource != null && resource.getPath() != null
                && resource.getPath().getFileSystem() == FileSystems.getDefault() && Files.isDirectory(resource.getPath());
    }

    @Override
    public void onFocusGained() {
        focused = true;
    }

    @Override
    public void onFocusLost() {
        focused = false;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    private Path currentPath() {
        return current != null ? current.getPath() : Path.of(System.getProperty("user.home"));
    }

    /** Copies or moves the entries into the folder the user confirms, by default the other panel's. */
    private void copyOrMove(boolean move, List<Path> sources, BaseBrivezoPlugin sender, Map<String, Object> data) {
        if (sources.isEmpty()) {
            return;
        }
        BrivezoResource other = sender == null ? null : sender.getCurrentResource();
        Path suggested = other != null && other.getPath() != null ? other.getPath() : currentPath();
        String what = sources.size() == 1 ? "\"" + sources.getFirst().getFileName() + "\"" : sources.size() + " entries";
        Object answer = JOptionPane.showInputDialog(owner(), (move ? "Rename or move " : "Copy ") + what + " to:",
                move ? "Rename/Move" : "Copy", JOptionPane.QUESTION_MESSAGE, null, null, suggested.toString());
        if (!(answer instanceof String text) || text.isBlank()) {
            return;
        }
        Path target = currentPath().resolve(text.strip()).normalize();
        boolean intoFolder = Files.isDirectory(target);
        if (!intoFolder && sources.size() > 1) {
            report(List.of(target + " is not a folder"));
            return;
        }
        List<String> failures = new ArrayList<>();
        for (Path source : sources) {
            Path destination = intoFolder ? target.resolve(source.getFileName().toString()) : target;
            run(failures, source, () -> {
                if (move) {
                    moveTree(source, destination);
                } else {
                    copyTree(source, destination);
                }
            });
            if (destination.getParent() != null && destination.getParent().equals(currentPath()) && Files.exists(destination)) {
                data.put("result.refresh.selected.resource", resourceOf(destination));
            }
        }
        report(failures);
        data.put("result.clear.marks", true);
        data.put("result.refresh", true);
    }

    private void delete(List<Path> targets, Map<String, Object> data, BrivezoPluginCallback callback) {
        if (targets.isEmpty()) {
            return;
        }
        String question = "Delete " + (targets.size() == 1 ? "\"" + targets.getFirst().getFileName() + "\""
                : targets.size() + " entries") + " and everything in them?";
        boolean confirmed = callback != null
                ? callback.confirm("Delete", question, null)
                : JOptionPane.showConfirmDialog(owner(), question, "Delete", JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
        if (!confirmed) {
            return;
        }
        List<String> failures = new ArrayList<>();
        for (Path target : targets) {
            run(failures, target, () -> deleteTree(target));
        }
        report(failures);
        data.put("result.clear.marks", true);
        data.put("result.refresh", true);
    }

    private Map<String, Object> listing(Path dir, BrivezoPluginCallback callback) throws IOException {
        AtomicBoolean cancelled = new AtomicBoolean(callback.isCancelled());
        List<Map<String, Object>> entries = new ArrayList<>();
        for (BrivezoResource entry : list(dir, cancelled)) {
            entries.add(Map.of("name", entry.getName(), "folder", entry.isFolder(), "size", entry.getLength(),
                    "modified", entry.getLastModifiedDateTime().toString(), "hidden", entry.isHidden()));
        }
        return Map.of("path", dir.toString(), "entries", entries);
    }

    private static Map<String, Object> made(Path dir) throws IOException {
        if (Files.exists(dir)) {
            throw new IOException(dir + " already exists");
        }
        return Map.of("created", Files.createDirectories(dir).toString());
    }

    private static List<BrivezoResource> list(Path dir, AtomicBoolean cancelled) throws IOException {
        List<BrivezoResource> entries = new ArrayList<>();
        try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
            for (Path child : children) {
                if (cancelled != null && cancelled.get()) {
                    break;
                }
                try {
                    entries.add(describe(child));
                } catch (IOException e) {
                    log.debug("Skipping {}: {}", child, e.toString());
                }
            }
        }
        return entries;
    }

    private static BrivezoResource describe(Path path) throws IOException {
        BasicFileAttributes attributes;
        try {
            attributes = Files.readAttributes(path, BasicFileAttributes.class);
        } catch (IOException brokenLink) {
            attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        }
        BrivezoResource resource = new BrivezoResource();
        resource.setUuid(path.toString());
        resource.setName(path.getFileName() == null ? path.toString() : path.getFileName().toString());
        resource.setPath(path);
        resource.setFolder(attributes.isDirectory());
        resource.setHidden(Files.isHidden(path));
        resource.setLength(attributes.isDirectory() ? 0 : attributes.size());
        resource.setLastAccessDateTime(local(attributes.lastAccessTime()));
        resource.setLastModifiedDateTime(local(attributes.lastModifiedTime()));
        resource.setCreatedDateTime(local(attributes.creationTime()));
        resource.getMetadata().put("is_executable", !attributes.isDirectory() && Files.isExecutable(path));
        return resource;
    }

    /** The folder as a resource, without its attributes when they cannot be read (a drive not ready). */
    private static BrivezoResource resourceOf(Path dir) {
        try {
            return describe(dir);
        } catch (IOException e) {
            BrivezoResource resource = new BrivezoResource();
            resource.setUuid(dir.toString());
            resource.setName(dir.toString());
            resource.setPath(dir);
            resource.setFolder(true);
            return resource;
        }
    }

    private static LocalDateTime local(FileTime time) {
        return LocalDateTime.ofInstant(time.toInstant(), ZoneId.systemDefault());
    }

    private static List<Path> paths(List<BrivezoResource> resources) {
        return resources.stream().filter(r -> r.getPath() != null && !"..".equals(r.getName()))
                .map(BrivezoResource::getPath).toList();
    }

    private static void copyTree(Path source, Path destination) throws IOException {
        if (destination.startsWith(source)) {
            throw new IOException("the target is the entry itself or inside it");
        }
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path from : walk.toList()) {
                Files.copy(from, destination.resolve(source.relativize(from).toString()),
                        StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
            }
        }
    }

    private static void moveTree(Path source, Path destination) throws IOException {
        if (destination.startsWith(source)) {
            throw new IOException("the target is the entry itself or inside it");
        }
        try {
            Files.move(source, destination);
        } catch (DirectoryNotEmptyException otherDisk) {
            copyTree(source, destination);
            deleteTree(source);
        }
    }

    private static void deleteTree(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    /** An operation on one entry that may fail with an IOException. */
    private interface FileWork {
        void run() throws IOException;
    }

    private static void run(List<String> failures, Path entry, FileWork work) {
        try {
            work.run();
        } catch (IOException e) {
            failures.add(entry.getFileName() + ": " + e);
        }
    }

    private static void report(List<String> failures) {
        if (!failures.isEmpty()) {
            JOptionPane.showMessageDialog(owner(), String.join("\n", failures.subList(0, Math.min(10, failures.size()))),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private static Window owner() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }
}
