/*
 * Checks the policy decision for an agent caller across action classes, session modes and the
 * "_risk" and "_reversible" arguments. The helpers fix everything but the mode, so each assertion
 * varies just the class, mode and arguments.
 */
package dev.brivezo.commander.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Whether an agent's call runs, is asked or is refused, by action class and session mode. */
class ActionPolicyTest {

    /**
     * Session "s1" and the name "agent" are fixed; only the access mode varies between cases.
     */
    private static ActionCaller agent(AccessMode mode) {
        return new ActionCaller(ActionCaller.CallerKind.AGENT, "s1", "agent", mode);
    }

    private static ActionPolicy decide(ActionClass actionClass, AccessMode mode, Map<String, Object> args) {
        return ActionPolicy.decide(actionClass, agent(mode), args);
    }

    @Test
    void changesFollowTheSessionMode() {
        assertEquals(ActionPolicy.DENY, decide(ActionClass.WRITE, AccessMode.READ_ONLY, Map.of()));
        // In ASK mode even a low-risk write is asked.
        assertEquals(ActionPolicy.ASK, decide(ActionClass.WRITE, AccessMode.ASK, Map.of("_risk", "low")));
        // Full access allows an unrestricted action even when the risk is marked high.
        assertEquals(ActionPolicy.ALLOW, decide(ActionClass.UNRESTRICTED, AccessMode.FULL_ACCESS, Map.of("_risk", "high")));
        assertTrue(ActionPolicy.isFullAccess(agent(AccessMode.FULL_ACCESS)));
        assertFalse(ActionPolicy.isFullAccess(agent(AccessMode.AUTO)));
    }

    @Test
    void autoModeAsksForCommandsAndForRiskyOrIrreversibleWrites() {
        // A medium-risk reversible write runs unasked; making it high risk or irreversible in the
        // next two lines turns it into ASK.
        assertEquals(ActionPolicy.ALLOW, decide(ActionClass.WRITE, AccessMode.AUTO, Map.of("_risk", "medium", "_reversible", true)));
        assertEquals(ActionPolicy.ASK, decide(ActionClass.WRITE, AccessMode.AUTO, Map.of("_risk", "high")));
        assertEquals(ActionPolicy.ASK, decide(ActionClass.WRITE, AccessMode.AUTO, Map.of("_reversible", false)));
        // Unrestricted actions are asked in AUTO mode however low the stated risk.
        assertEquals(ActionPolicy.ASK, decide(ActionClass.UNRESTRICTED, AccessMode.AUTO, Map.of("_risk", "low")));
    }
}
