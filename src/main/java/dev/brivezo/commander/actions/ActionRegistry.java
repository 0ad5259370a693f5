package dev.brivezo.commander.actions;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * The actions the loaded plugins offer, asked from each plugin through {@code act}. Whenever the set of loaded
 * and enabled file-panel plugins ({@link ActionHost#plugins()}) has changed since the last look — a plugin was
 * loaded, enabled or disabled — the registry is filled anew before it answers.
 *
 * <p><b>The describe protocol.</b> Commander calls
 * {@code act(null, "actions.describe", List.of(), null, data, null)} with a mutable {@code data} map holding
 * {@code "actions.protocol": 1}. A plugin that offers actions puts under {@code "actions"} a list with one map per
 * action:
 * <ul>
 *   <li>{@code id} (string, required): the action type Commander later passes to {@code act}, e.g.
 *       {@code net.exec}; unique across plugins (a later duplicate is dropped);</li>
 *   <li>{@code title}, {@code summary} (strings, required), {@code doc} (string, optional);</li>
 *   <li>{@code class} (required): {@code read}, {@code write} or {@code unrestricted} ({@link ActionClass});</li>
 *   <li>{@code input} (map, optional): JSON schema of the arguments, {@code {"type":"object"}} when absent;
 *       {@code output} (map, optional): JSON schema of the result;</li>
 *   <li>{@code audiences} (list of strings, optional): who it is offered to, e.g. {@code ["agent"]};
 *       absent means everyone.</li>
 * </ul>
 * A plugin that offers none leaves {@code "actions"} out. An answer that is not a list, or an entry that breaks
 * these rules, is logged and left out; a plugin whose {@code act} throws offers nothing.
 *
 * <p><b>Performing an action</b> (see {@link ActionRunner}): Commander calls
 * {@code act(null, id, List.of(), null, arguments, callback)}. The arguments are those the schema describes, plus
 * {@code _purpose}, {@code _risk}, {@code _reversible} when the agent sent them and {@code _caller}
 * ({@code {kind:"agent", sessionId, label}}). The plugin answers with {@code callback.onResult(map)} and then
 * {@code callback.onComplete()}, or {@code callback.onError(message, exception)}; it may ask the user through
 * {@code callback.confirm(title, detail, hint)} and should stop when {@code callback.isCancelled()}.
 */
@Slf4j
@Singleton
public class ActionRegistry {

    /**
     * The action type sent to every plugin to ask for its list.
     */
    static final String describeAction = "actions.describe";

    private final ActionHost host;
    /**
     * Null until the first look, so the first call always describes.
     */
    private Map<String, FilePanelBrivezoPlugin> describedPlugins;
    private Map<String, ActionDescriptor> actions = Map.of();

    @Inject
    public ActionRegistry(ActionHost host) {
        this.host = host;
    }

    public Iterable<ActionDescriptor> all() {
        return current().values();
    }

    public Optional<ActionDescriptor> find(String actionId) {
        return Optional.ofNullable(current().get(actionId));
    }

    public Optional<ActionDescriptor> findTool(String toolName) {
        return current().values().stream().filter(action -> action.toolName().equals(toolName)).findFirst();
    }

    /**
     * Synchronized so that concurrent callers share one describe round; describing calls into
     * every plugin. host.plugins() itself is rebuilt on every call.
     */
    private synchronized Map<String, ActionDescriptor> current() {
        Map<String, FilePanelBrivezoPlugin> plugins = host.plugins();
        // Any change re-describes every plugin, not only the changed one, and replaces the whole
        // map.
        if (!plugins.equals(describedPlugins)) {
            describedPlugins = plugins;
            actions = describeAll(plugins);
            log.info("{} actions offered by {} plugins", actions.size(), plugins.size());
        }
        return actions;
    }

    private static Map<String, ActionDescriptor> describeAll(Map<String, FilePanelBrivezoPlugin> plugins) {
        var described = new LinkedHashMap<String, ActionDescriptor>();
        // Holds only accepted actions, so a dropped duplicate reserves no tool name.
        Set<String> toolNames = new HashSet<>();
        plugins.forEach((pluginId, plugin) -> {
            for (Object entry : ask(pluginId, plugin)) {
                ActionDescriptor action = parse(pluginId, entry, toolNames);
                if (action == null) {
                    continue;
                }
                // The first plugin in host order keeps a duplicated id.
                if (described.putIfAbsent(action.id(), action) != null) {
                    log.warn("Plugin [{}] offers action {}, which another plugin already offers; left out",
                            pluginId, action.id());
                } else {
                    toolNames.add(action.toolName());
                }
            }
        });
        return Collections.unmodifiableMap(described);
    }

    private static List<?> ask(String pluginId, FilePanelBrivezoPlugin plugin) {
        // Must be mutable: the plugin writes its answer into this map.
        Map<String, Object> data = new HashMap<>();
        data.put("actions.protocol", 1);
        try {
            plugin.act(null, describeAction, List.of(), null, data, null);
        } catch (RuntimeException | LinkageError e) {
            log.warn("Plugin [{}] failed to describe its actions: {}", pluginId, e.toString());
            return List.of();
        }
        Object answer = data.get("actions");
        if (answer == null) {
            return List.of();
        }
        if (!(answer instanceof List<?> list)) {
            log.warn("Plugin [{}] answered {} with {}, not a list; it offers no actions",
                    pluginId, describeAction, answer.getClass().getName());
            return List.of();
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static ActionDescriptor parse(String pluginId, Object entry, Set<String> toolNames) {
        // Only id must be non-blank; title and summary may be empty strings. The types of
        // audiences entries are not checked.
        if (!(entry instanceof Map<?, ?> m)
                || !(m.get("id") instanceof String id) || id.isBlank()
                || !(m.get("title") instanceof String title)
                || !(m.get("summary") instanceof String summary)
                || !(m.get("class") instanceof String kind)
                || m.get("doc") != null && !(m.get("doc") instanceof String)
                || m.get("input") != null && !(m.get("input") instanceof Map)
                || m.get("output") != null && !(m.get("output") instanceof Map)
                || m.get("audiences") != null && !(m.get("audiences") instanceof List)) {
            log.warn("Plugin [{}] described an action Commander cannot use: {}", pluginId, entry);
            return null;
        }
        ActionClass actionClass;
        try {
            // Case-insensitive: "Write" and "write" both give WRITE.
            actionClass = ActionClass.valueOf(kind.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            log.warn("Plugin [{}] gave action {} the unknown class {}", pluginId, id, kind);
            return null;
        }
        // Example: "net.exec" gives "net_exec". If that name is taken, it becomes "net_exec_2",
        // then "net_exec_3". "net.exec" and "net_exec" are different ids with the same base.
        String base = id.replaceAll("[^A-Za-z0-9_-]", "_");
        String toolName = base;
        for (int n = 2; toolNames.contains(toolName); n++) {
            toolName = base + "_" + n;
        }
        // Unchecked cast: the keys of a plugin's schema are taken to be strings.
        Map<String, Object> input = m.get("input") == null
                ? Map.of("type", "object") : (Map<String, Object>) m.get("input");
        List<String> audiences = m.get("audiences") == null
                ? null : ((List<?>) m.get("audiences")).stream().map(String::valueOf).toList();
        return new ActionDescriptor(id, toolName, title, summary, (String) m.get("doc"), input,
                (Map<String, Object>) m.get("output"), actionClass, pluginId, audiences);
    }
}
