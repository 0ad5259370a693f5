package dev.brivezo.commander.actions;

import java.util.List;
import java.util.Map;

/**
 * One action a plugin offers, as it described it in its answer to {@code actions.describe}
 * (see {@link ActionRegistry}).
 *
 * @param id          the action type passed to the plugin's {@code act}, e.g. {@code net.exec}
 * @param toolName    the MCP tool name: the id with every character outside {@code [A-Za-z0-9_-]} made {@code _},
 *                    unique in the registry
 * @param title       a short title
 * @param summary     one or two sentences on what it does
 * @param doc         longer documentation, or {@code null}
 * @param input       JSON schema of the arguments
 * @param output      JSON schema of the result, or {@code null}
 * @param actionClass what it can do
 * @param pluginId    the plugin that runs it
 * @param audiences   who it is offered to (e.g. {@code agent}); {@code null} offers it to everyone
 */
public record ActionDescriptor(String id, String toolName, String title, String summary, String doc,
                               Map<String, Object> input, Map<String, Object> output,
                               ActionClass actionClass, String pluginId, List<String> audiences) {

    /** Whether the action is offered to {@code audience}, e.g. {@code "agent"}. */
    public boolean exposedTo(String audience) {
        // A null list offers the action to everyone, and an empty list to no one. Matching is
        // exact and case-sensitive.
        return audiences == null || audiences.contains(audience);
    }
}
