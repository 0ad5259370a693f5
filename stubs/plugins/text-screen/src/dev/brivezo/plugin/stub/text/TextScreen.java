/*
 * Stand-in for the text viewer and editor plugins of Brivezo Commander, which are not in this
 * repository. It shows a local text file over the whole window; the editor also saves it. It answers
 * the workspace.* requests of WorkspaceEntryProtocol and WorkspaceManager.
 */
package dev.brivezo.plugin.stub.text;

import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FullscreenBrivezoPlugin;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lombok.extern.slf4j.Slf4j;

/**
 * A fullscreen screen showing one text file; {@link TextViewer} and {@link TextEditor} declare it
 * with the Viewer and the Editor role.
 */
@Slf4j
public abstract class TextScreen implements FullscreenBrivezoPlugin {

    private static final String SAVE = "text.screen.save";
    private static final String CLOSE = "text.screen.close";
    private static final long MAX_SIZE = 16L * 1024 * 1024;

    private final boolean editable;
    private final JTextArea area = new JTextArea();
    private final JScrollPane panel = new JScrollPane(area);
    private final BrivezoEventListener commands = new Commands();
    private BrivezoPluginContext context;
    private BrivezoResource current;
    private Charset charset = StandardCharsets.UTF_8;
    private int pendingCaret = -1;
    private boolean subscribed;
    private boolean dirty;
    private boolean focused;

    protected TextScreen(boolean editable) {
        this.editable = editable;
        area.setEditable(editable);
        area.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                dirty = true;
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                dirty = true;
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), this::close);
        if (editable) {
            bind(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), this::save);
        }
    }

    @Override
    public void initialize(BrivezoPluginContext context) {
        this.context = context;
    }

    @Override
    public boolean openResource(BrivezoResource resource, AtomicBoolean cancelled) {
        if (!supports(resource)) {
            return false;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(resource.getPath());
        } catch (IOException e) {
            log.warn("Cannot read {}: {}", resource.getPath(), e.toString());
            return false;
        }
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            charset = StandardCharsets.UTF_8;
        } catch (CharacterCodingException e) {
            text = new String(bytes, StandardCharsets.ISO_8859_1);
            charset = StandardCharsets.ISO_8859_1;
        }
        current = resource;
        area.setText(text);
        area.setCaretPosition(pendingCaret >= 0 ? Math.min(pendingCaret, text.length()) : 0);
        pendingCaret = -1;
        dirty = false;
        if (!subscribed && context != null && context.getEventBus() != null) {
            context.getEventBus().subscribe(commands);
            subscribed = true;
        }
        return true;
    }

    @Override
    public JComponent panel() {
        SwingUtilities.invokeLater(area::requestFocusInWindow);
        return panel;
    }

    @Override
    public List<BrivezoMenuResource> menuItems(BrivezoResource resource) {
        BrivezoMenuResource close = new BrivezoMenuResource("Close", "F3", CLOSE);
        return editable ? List.of(new BrivezoMenuResource("Save", "F2", SAVE), close) : List.of(close);
    }

    @Override
    public void act(BaseBrivezoPlugin sender, String actionType, List<BrivezoResource> selected, BrivezoResource focused,
                    Map<String, Object> data, BrivezoPluginCallback callback) {
        switch (actionType) {
            case "workspace.save.state" -> {
                if (current != null) {
                    data.put("workspace.state", Map.of("path", current.getPath().toString(),
                            "caret", area.getCaretPosition()));
                    data.put("workspace.state.version", 1);
                }
            }
            case "workspace.restore.state" -> {
                Path file = savedPath(data);
                if (file == null || !Files.isRegularFile(file)) {
                    data.put("workspace.restore.result", "skip");
                    return;
                }
                try {
                    data.put("workspace.restore.resource", fileResource(file));
                } catch (IOException e) {
                    data.put("workspace.restore.result", "failed");
                    return;
                }
                if (data.get("workspace.state") instanceof Map<?, ?> state && state.get("caret") instanceof Number caret) {
                    pendingCaret = caret.intValue();
                }
                data.put("workspace.restore.result", "restored");
            }
            case "workspace.state.gone.query" -> {
                Path file = savedPath(data);
                data.put("workspace.state.gone", file == null || !Files.isRegularFile(file));
            }
            case "workspace.close.query" -> {
                if (!mayDiscard()) {
                    data.put("workspace.close.allowed", false);
                }
            }
            default -> {
                // other requests are not for a text screen
            }
        }
    }

    @Override
    public BrivezoResource getCurrentResource() {
        return current;
    }

    /** Regular files up to 16 MiB whose first 8 KiB hold no NUL byte. */
    @Override
    public boolean supports(BrivezoResource resource) {
        if (resource == null || resource.getPath() == null || resource.isFolder()) {
            return false;
        }
        Path file = resource.getPath();
        try {
            if (!Files.isRegularFile(file) || Files.size(file) > MAX_SIZE) {
                return false;
            }
            try (InputStream in = Files.newInputStream(file)) {
                for (byte b : in.readNBytes(8192)) {
                    if (b == 0) {
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void closeResource() {
        current = null;
        area.setText("");
        dirty = false;
    }

    @Override
    public void unload() {
        if (subscribed) {
            context.getEventBus().unsubscribe(commands);
            subscribed = false;
        }
    }

    @Override
    public void onFocusGained() {
        focused = true;
        area.requestFocusInWindow();
    }

    @Override
    public void onFocusLost() {
        focused = false;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public String getWindowTitle() {
        return current == null ? null : current.getPath().toString();
    }

    private void bind(KeyStroke key, Runnable action) {
        String name = "text.screen." + key;
        area.getInputMap(JComponent.WHEN_FOCUSED).put(key, name);
        area.getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }

    private boolean save() {
        if (!editable || current == null) {
            return false;
        }
        try {
            Files.writeString(current.getPath(), area.getText(), charset);
            dirty = false;
            return true;
        } catch (IOException e) {
            log.warn("Cannot save {}: {}", current.getPath(), e.toString());
            JOptionPane.showMessageDialog(panel, "Cannot save " + current.getPath() + ":\n" + e.getMessage(),
                    "Save", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private void close() {
        if (current != null && mayDiscard()) {
            context.getEventBus().emit(this, "plugin.fullscreen.close", Map.of());
        }
    }

    /** True when nothing is unsaved, or the user saved or chose to discard the changes. */
    private boolean mayDiscard() {
        if (!editable || !dirty || current == null) {
            return true;
        }
        int answer = JOptionPane.showConfirmDialog(panel, "Save the changes to " + current.getName() + "?",
                "Editor", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        return answer == JOptionPane.NO_OPTION || answer == JOptionPane.YES_OPTION && save();
    }

    private static Path savedPath(Map<String, Object> data) {
        return data.get("workspace.state") instanceof Map<?, ?> state && state.get("path") instanceof String path
                ? Path.of(path) : null;
    }

    private static BrivezoResource fileResource(Path file) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
        BrivezoResource resource = new BrivezoResource();
        resource.setUuid(file.toAbsolutePath().toString());
        resource.setName(file.getFileName().toString());
        resource.setPath(file.toAbsolutePath());
        resource.setLength(attributes.size());
        resource.setLastAccessDateTime(LocalDateTime.ofInstant(attributes.lastAccessTime().toInstant(), ZoneId.systemDefault()));
        resource.setLastModifiedDateTime(LocalDateTime.ofInstant(attributes.lastModifiedTime().toInstant(), ZoneId.systemDefault()));
        resource.setCreatedDateTime(LocalDateTime.ofInstant(attributes.creationTime().toInstant(), ZoneId.systemDefault()));
        return resource;
    }

    /** Runs this screen's own function-key commands while it shows the file they name. */
    private final class Commands implements BrivezoEventListener {

        @Override
        public boolean isMessageSupported(String type) {
            return SAVE.equals(type) || CLOSE.equals(type);
        }

        @Override
        public void handleMessage(Object source, String type, Map<String, Object> data, BrivezoPluginCallback callback) {
            if (current == null || data == null || data.get("resource") != current) {
                return;
            }
            SwingUtilities.invokeLater(SAVE.equals(type) ? TextScreen.this::save : TextScreen.this::close);
        }
    }
}
