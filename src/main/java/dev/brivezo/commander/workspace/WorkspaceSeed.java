package dev.brivezo.commander.workspace;

import java.util.Map;

import lombok.Data;

/**
 * Values staged for a workspace: window geometry, divider, panel paths, focused pane,
 * plugin state and layout. Null fields are left untouched when the seed is saved.
 */
@Data
public final class WorkspaceSeed {
    private Integer windowWidth;
    private Integer windowHeight;
    private Integer windowX;
    private Integer windowY;
    /**
     * Boxed types let each field be null, which is how an unset value is told apart from zero or
     * false.
     */
    private Boolean maximized;
    private Integer dividerLocation;
    private String leftPath;
    private String rightPath;
    private String focusedSide;
    private Map<String, Object> pluginState;
    private Map<String, Object> layout;  // nullable
}
