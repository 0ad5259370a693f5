/*
 * Stand-in for the connection-profiles plugin of Brivezo Commander, which is not in this repository.
 * It keeps server profiles in a JSON file in its data folder, their passwords in the plugin's
 * credential store, lists them for the Connections dialog and answers the transfer.* protocol of
 * PluginTransferClient.
 */
package dev.brivezo.plugin.stub.connections;

import dev.brivezo.platform.BrivezoCredentialException;
import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * Server profiles (name, host, user, password, identity file, local folder, proxy command), listed
 * as a connections panel and handed over through the {@code transfer.*} actions.
 */
@Slf4j
public class ConnectionProfiles implements FilePanelBrivezoPlugin {

    static final String ID = "dev.brivezo.plugin.stub.connections";
    private static final String TYPE = "connections";
    private static final String PASSWORD_SUFFIX = ".password";
    private static final String NEW = "connections.new";
    private static final String EDIT = "connections.edit";
    private static final String REMOVE = "connections.remove";
    /** Field name, label and transfer kind of every plain field. */
    private static final String[][] FIELDS = {
            {"name", "Name", "plain"}, {"host", "Host", "routing"}, {"user", "User", "plain"},
            {"identityFile", "Identity file", "private_key_path"}, {"localDir", "Local folder", "path"},
            {"proxyCommand", "Proxy command", "runs_code"}};
    private static final List<String> COLUMNS = List.of("Name", "Host", "User", "Local folder");
    private static final Pattern EMBEDDED_SECRET = Pattern.compile(
            "(?i)://[^/\\s:@]*:[^/\\s@]+@|\\b(pass(word|wd)?|secret|token)\\s*[=:]\\s*\\S");
    private static final ObjectMapper JSON = new ObjectMapper();

    private BrivezoPluginContext context;
    private Path file;
    private BrivezoResource root;
    private BrivezoResource current;
    private boolean focused;

    @Override
    public void initialize(BrivezoPluginContext context) {
        this.context = context;
        file = context.dataDirectory(ID).resolve("profiles.json");
        root = new BrivezoResource();
        root.setUuid(ID);
        root.setName("Server profiles");
        root.setFolder(true);
    }

    @Override
    public BrivezoResourceData openResource(BrivezoResource resource, AtomicBoolean cancelled) {
        LocalDateTime stamp = LocalDateTime.now();
        try {
            if (Files.exists(file)) {
                stamp = LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<BrivezoResource> entries = new ArrayList<>();
        for (Map<String, String> profile : load()) {
            BrivezoResource entry = new BrivezoResource();
            entry.setUuid(profile.get("id"));
            entry.setName(profile.getOrDefault("name", profile.get("id")));
            entry.setLastAccessDateTime(stamp);
            entry.setLastModifiedDateTime(stamp);
            entry.setCreatedDateTime(stamp);
            for (int i = 0; i < COLUMNS.size(); i++) {
                entry.getMetadata().put(COLUMNS.get(i), profile.getOrDefault(
                        List.of("name", "host", "user", "localDir").get(i), ""));
            }
            entries.add(entry);
        }
        current = root;
        return new BrivezoResourceData(COLUMNS, entries);
    }

    @Override
    public MenuItemsHolder getPluginMenuItems() {
        return new MenuItemsHolder("Connections", List.of(new MenuItem(ID, root.getName(), root)));
    }

    @Override
    public List<BrivezoMenuResource> menuItems(BrivezoResource resource) {
        return List.of(new BrivezoMenuResource("Edit profile", "F4", EDIT), new BrivezoMenuResource("New profile", "F7", NEW),
                new BrivezoMenuResource("Remove profile", "F8", REMOVE));
    }

    @Override
    public List<BrivezoContextMenuItem> contextMenuItems(BrivezoResource focused, List<BrivezoResource> selected) {
        List<BrivezoContextMenuItem> items = new ArrayList<>();
        items.add(new BrivezoContextMenuItem("New…", NEW, true, false, false, null));
        if (focused != null) {
            items.add(new BrivezoContextMenuItem("Edit…", EDIT, true, false, false, null));
            items.add(new BrivezoContextMenuItem("Remove", REMOVE, true, false, true, null));
        }
        return items;
    }

    @Override
    public void act(BaseBrivezoPlugin sender, String actionType, List<BrivezoResource> selected, BrivezoResource focused,
                    Map<String, Object> data, BrivezoPluginCallback callback) {
        if (actionType.startsWith("transfer.")) {
            try {
                transfer(actionType, data);
            } catch (RuntimeException e) {
                log.warn("{} failed: {}", actionType, e.toString());
                data.put("transfer.error", String.valueOf(e.getMessage()));
            }
            return;
        }
        switch (actionType) {
            case NEW -> edit(null, data);
            case EDIT, "filepanel.path.opened" -> {
                if (focused != null) {
                    load().stream().filter(p -> p.get("id").equals(focused.getUuid())).findFirst()
                            .ifPresent(profile -> edit(profile, data));
                }
            }
            case REMOVE -> {
                List<BrivezoResource> targets = selected.isEmpty() && focused != null ? List.of(focused) : selected;
                if (!targets.isEmpty() && JOptionPane.showConfirmDialog(owner(), "Remove " + targets.size()
                        + " server profile(s)?", "Remove", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                    remove(targets.stream().map(BrivezoResource::getUuid).toList());
                    data.put("result.refresh", true);
                }
            }
            default -> {
                // not a request for this plugin
            }
        }
    }

    @Override
    public BrivezoResource getCurrentResource() {
        return current;
    }

    @Override
    public boolean supports(BrivezoResource resource) {
        return resource != null && (ID.equals(resource.getUuid()) || resource.getPath() == null
                && load().stream().anyMatch(profile -> profile.get("id").equals(resource.getUuid())));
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

    private void transfer(String action, Map<String, Object> data) {
        if (!action.equals("transfer.describe") && !TYPE.equals(data.get("type"))) {
            data.put("transfer.error", "unknown type " + data.get("type"));
            return;
        }
        switch (action) {
            case "transfer.describe" -> {
                List<Map<String, Object>> fields = new ArrayList<>();
                for (String[] field : FIELDS) {
                    fields.add(Map.of("name", field[0], "kind", field[2]));
                }
                fields.add(3, Map.of("name", "password", "kind", "secret", "credentialSuffix", PASSWORD_SUFFIX));
                data.put("transfer.providers", List.of(Map.of("type", TYPE, "version", 1,
                        "title", "Server profiles", "fields", fields)));
            }
            case "transfer.snapshot" -> {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, String> profile : load()) {
                    Map<String, String> fields = new LinkedHashMap<>(profile);
                    fields.remove("id");
                    fields.values().removeIf(String::isBlank);
                    rows.add(Map.of("rowId", profile.get("id"), "label", profile.getOrDefault("name", profile.get("id")),
                            "fields", fields, "hasSecrets", password(profile.get("id")).isPresent()));
                }
                data.put("rows", rows);
            }
            case "transfer.readSecrets" -> password(String.valueOf(data.get("rowId")))
                    .ifPresent(password -> data.put("secrets", Map.of("password", password)));
            case "transfer.findEmbeddedSecrets" -> {
                List<String> names = new ArrayList<>();
                if (data.get("fields") instanceof Map<?, ?> fields) {
                    fields.forEach((name, value) -> {
                        if (value instanceof String text && EMBEDDED_SECRET.matcher(text).find()) {
                            names.add(String.valueOf(name));
                        }
                    });
                }
                data.put("fieldNames", names);
            }
            case "transfer.apply" -> {
                List<Map<String, String>> profiles = load();
                for (Object raw : (List<?>) data.get("items")) {
                    Map<?, ?> item = (Map<?, ?>) raw;
                    Map<?, ?> keyFiles = (Map<?, ?>) item.get("keyFiles");
                    Map<String, String> profile = new LinkedHashMap<>();
                    profile.put("id", (String) item.get("newId"));
                    ((Map<?, ?>) item.get("fields")).forEach((name, value) -> {
                        String text = String.valueOf(value);
                        // "@k1" names an embedded key file that Commander saved locally
                        Object saved = text.startsWith("@") ? keyFiles.get(text.substring(1)) : null;
                        profile.put(String.valueOf(name), saved != null ? String.valueOf(saved) : text);
                    });
                    profiles.add(profile);
                }
                save(profiles);
            }
            case "transfer.remove" -> remove(((List<?>) data.get("ids")).stream().map(String::valueOf).toList());
            default -> data.put("transfer.error", "unknown action " + action);
        }
    }

    /** Shows the profile form; a new profile when {@code profile} is null. */
    private void edit(Map<String, String> profile, Map<String, Object> data) {
        JPanel form = new JPanel(new GridLayout(0, 2, 6, 4));
        List<JTextField> inputs = new ArrayList<>();
        JPasswordField passwordInput = new JPasswordField();
        for (String[] field : FIELDS) {
            JTextField input = new JTextField(profile == null ? "" : profile.getOrDefault(field[0], ""), 28);
            form.add(new JLabel(field[1]));
            form.add(input);
            inputs.add(input);
            if (field[0].equals("user")) {
                form.add(new JLabel(profile == null ? "Password" : "Password (empty keeps it)"));
                form.add(passwordInput);
            }
        }
        if (JOptionPane.showConfirmDialog(owner(), form, profile == null ? "New server profile" : "Edit server profile",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        Map<String, String> edited = new LinkedHashMap<>();
        edited.put("id", profile == null ? UUID.randomUUID().toString() : profile.get("id"));
        for (int i = 0; i < FIELDS.length; i++) {
            edited.put(FIELDS[i][0], inputs.get(i).getText().strip());
        }
        if (edited.get("name").isEmpty()) {
            edited.put("name", edited.get("host").isEmpty() ? "Server" : edited.get("host"));
        }
        List<Map<String, String>> profiles = new ArrayList<>(load());
        profiles.removeIf(p -> p.get("id").equals(edited.get("id")));
        profiles.add(edited);
        save(profiles);
        char[] password = passwordInput.getPassword();
        if (password.length > 0) {
            try {
                store().set(edited.get("id") + PASSWORD_SUFFIX, new String(password));
            } catch (BrivezoCredentialException e) {
                JOptionPane.showMessageDialog(owner(), "The password was not stored: " + e.getMessage(),
                        "Server profile", JOptionPane.WARNING_MESSAGE);
            }
        }
        BrivezoResource saved = new BrivezoResource();
        saved.setUuid(edited.get("id"));
        saved.setName(edited.get("name"));
        data.put("result.refresh.selected.resource", saved);
        data.put("result.refresh", true);
    }

    private void remove(List<String> ids) {
        List<Map<String, String>> profiles = new ArrayList<>(load());
        profiles.removeIf(profile -> ids.contains(profile.get("id")));
        save(profiles);
        for (String id : ids) {
            try {
                store().delete(id + PASSWORD_SUFFIX);
            } catch (BrivezoCredentialException e) {
                log.warn("Could not delete the password of profile {}: {}", id, e.getMessage());
            }
        }
    }

    private Optional<String> password(String id) {
        try {
            return store().get(id + PASSWORD_SUFFIX);
        } catch (BrivezoCredentialException e) {
            log.warn("Could not read the password of profile {}: {}", id, e.getMessage());
            return Optional.empty();
        }
    }

    private BrivezoCredentialStore store() {
        return context.credentialStore(ID);
    }

    private List<Map<String, String>> load() {
        if (!Files.exists(file)) {
            return new ArrayList<>();
        }
        return JSON.readValue(file.toFile(), new TypeReference<List<Map<String, String>>>() { });
    }

    private void save(List<Map<String, String>> profiles) {
        JSON.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), profiles);
    }

    private static java.awt.Window owner() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }
}
