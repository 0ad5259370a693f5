/*
 * Tests the two ways a saved entry comes back. restore hands the entry's plugin state to the
 * plugin's act data and turns the reply keys the plugin writes back into a disposition and a
 * resource. reopen builds a resource from the entry's saved "location" and restores it only when
 * the plugin's supports check accepts it. Each case uses a fresh entry and a record plugin whose
 * act is a lambda over the data map.
 */
package dev.brivezo.commander.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.brivezo.commander.workspace.WorkspaceEntryProtocol.RestoreDisposition;
import dev.brivezo.commander.workspace.WorkspaceEntryProtocol.RestoreReply;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bringing a saved fullscreen screen back: through the plugin's answer, or by reopening its file. */
class WorkspaceEntryProtocolTest {

    @TempDir
    Path dir;

    private final WorkspaceEntryProtocol protocol = new WorkspaceEntryProtocol(new WorkspaceScope("w1", "One"));

    /**
     * Plugin state is always {line=12}. A null location leaves the view state without a "location"
     * key, which reopen reports as UNSUPPORTED.
     */
    private static WorkspaceLayout.Entry entry(String location) {
        WorkspaceLayout.Entry entry = new WorkspaceLayout.Entry("e1", "viewer");
        entry.setPluginState(Map.of("line", 12));
        if (location != null) {
            entry.getViewState().put("location", location);
        }
        return entry;
    }

    @Test
    void restoreReadsThePluginsAnswer() {
        BrivezoResource opened = new BrivezoResource();
        Plugin answering = new Plugin(ctx -> {
            assertEquals(Map.of("line", 12), ctx.get("workspace.state"));
            ctx.put("workspace.restore.result", "Restored");
            ctx.put("workspace.restore.resource", opened);
        });
        RestoreReply reply = protocol.restore(answering, entry(null));
        assertEquals(RestoreDisposition.RESTORED, reply.disposition());
        assertSame(opened, reply.resource());

        // A plugin that writes no reply keys gives UNSUPPORTED.
        assertEquals(RestoreDisposition.UNSUPPORTED, protocol.restore(new Plugin(ctx -> { }), entry(null)).disposition());
        // An exception thrown from act does not propagate; it comes back as FAILED.
        assertEquals(RestoreDisposition.FAILED, protocol.restore(new Plugin(ctx -> {
            throw new IllegalStateException("broken");
        }), entry(null)).disposition());
        // A result string other than "Restored" counts as FAILED, not as unsupported.
        assertEquals(RestoreDisposition.FAILED, protocol.restore(
                new Plugin(ctx -> ctx.put("workspace.restore.result", "maybe")), entry(null)).disposition());
    }

    @Test
    void reopenHandsTheSavedFileToAPluginThatStillAcceptsIt() throws Exception {
        // Five bytes of text, so the resource length checked below is 5.
        Path file = Files.writeString(dir.resolve("notes.txt"), "hello");
        Plugin textViewer = new Plugin(ctx -> { });

        RestoreReply reply = WorkspaceEntryProtocol.reopen(textViewer, entry(file.toString()));
        assertEquals(RestoreDisposition.RESTORED, reply.disposition());
        assertEquals(file, reply.resource().getPath());
        assertEquals("notes.txt", reply.resource().getName());
        assertEquals(5, reply.resource().getLength());

        Path image = Files.writeString(dir.resolve("logo.png"), "png");
        // The png file exists, but supports rejects any name not ending in ".txt".
        assertEquals(RestoreDisposition.UNSUPPORTED, WorkspaceEntryProtocol.reopen(textViewer, entry(image.toString())).disposition());
        // A missing file is UNSUPPORTED even though its name "gone.txt" would pass supports.
        assertEquals(RestoreDisposition.UNSUPPORTED,
                WorkspaceEntryProtocol.reopen(textViewer, entry(dir.resolve("gone.txt").toString())).disposition());
        assertEquals(RestoreDisposition.UNSUPPORTED, WorkspaceEntryProtocol.reopen(textViewer, entry(null)).disposition());
    }

    /** A plugin that answers restores through {@code onAct} and supports only text files. */
    private record Plugin(Consumer<Map<String, Object>> onAct) implements BaseBrivezoPlugin {
        @Override
        public void act(BaseBrivezoPlugin sender, String actionType, List<BrivezoResource> selected,
                        BrivezoResource focused, Map<String, Object> data, BrivezoPluginCallback callback) {
            onAct.accept(data);
        }

        @Override
        public boolean supports(BrivezoResource resource) {
            // Decides by name alone, so "notes.txt" is accepted and "logo.png" is not.
            return resource.getName().endsWith(".txt");
        }

        /**
         * These return fixed values; the assertions here rely only on act and supports.
         */
        @Override public BrivezoResource getCurrentResource() { return null; }
        @Override public void onFocusGained() { }
        @Override public void onFocusLost() { }
        @Override public boolean isFocused() { return false; }
    }
}
