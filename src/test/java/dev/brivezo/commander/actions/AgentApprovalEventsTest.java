/*
 * Checks approvals carried over the plugin event bus. A request in an open session is announced as
 * "agent.approval.opened", and an answer event is acted on only when its sender matches the object
 * that opened the session. Closing the request announces "agent.approval.closed".
 */
package dev.brivezo.commander.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.commander.plugin.PluginEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Bus-side approvals: announced to plugins, and answerable only by the plugin that opened the session. */
class AgentApprovalEventsTest {

    @Test
    void onlyThePluginThatOpenedTheSessionMayAnswer() throws Exception {
        PluginEventBus bus = new PluginEventBus();
        AgentApprovalEvents events = new AgentApprovalEvents(bus);
        // Subscribing first lets answer events emitted on the bus reach the approval events.
        events.subscribe();
        List<String> seen = new CopyOnWriteArrayList<>();
        List<Map<String, Object>> opened = new CopyOnWriteArrayList<>();
        bus.subscribe(new BrivezoEventListener() {
            @Override
            public boolean isMessageSupported(String type) {
                // Answers are excluded, so the listener records only the announcements and not the
                // answers the test emits.
                return type.startsWith("agent.approval.") && !type.endsWith(".answer");
            }

            @Override
            public void handleMessage(Object source, String type, Map<String, Object> data, BrivezoPluginCallback callback) {
                seen.add(type);
                opened.add(data);
            }
        });
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        // The test itself is the session owner; the request's last field, "s1", ties it to this
        // session.
        events.openSession("s1", this);
        var closer = events.requestApproval(new ApprovalPrompt.Request(
                "Write?", "agent", null, Map.of(), null, null, null, null, "s1"), answers::add);
        // Answers must quote this id, read from the data of the opened announcement.
        String approvalId = (String) opened.getFirst().get("approvalId");

        // a sender from another class loader (here the boot loader's String) is ignored
        bus.emit("another plugin", "agent.approval.answer", Map.of("approvalId", approvalId, "approved", true));
        // Waiting for an empty task makes anything queued on the Swing event thread before it run
        // before the check.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(answers.isEmpty());

        bus.emit(this, "agent.approval.answer", Map.of("approvalId", approvalId, "approved", false));
        SwingUtilities.invokeAndWait(() -> { });
        // Only the owner's answer, false, is recorded, once.
        assertEquals(List.of(false), answers);

        // Closing yields the closed announcement, so seen holds exactly opened then closed.
        closer.close(false);
        assertEquals(List.of("agent.approval.opened", "agent.approval.closed"), seen);
    }
}
