/*
 * Tracks which preview rows are chosen for import. fromPlan starts with every unlocked row of each
 * READY section selected; later calls add or remove rows, and select accepts locked rows too.
 */
package dev.brivezo.commander.transfer;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class RowSelection {

    /**
     * An identity set: membership follows the exact PreviewRow instance, not equals.
     */
    private final Set<PreviewRow> selected = Collections.newSetFromMap(new IdentityHashMap<>());

    public static RowSelection fromPlan(final ImportBundle plan) {

        final RowSelection result = new RowSelection();
        for (final ImportPlanItem item : plan.getSections()) {
            if (item.isReady()) result.selectUnlocked(item.getRows());
        }
        return result;

    }

    public void selectUnlocked(final Collection<PreviewRow> candidates) {

        for (final PreviewRow row : candidates) {
            if (!row.isLocked()) this.selected.add(row);
        }

    }

    public void select(final PreviewRow row) { this.selected.add(row); }

    public void deselect(final PreviewRow row) { this.selected.remove(row); }

    /**
     * Removes by identity, so only these exact instances are dropped.
     */
    public void deselectAll(final Collection<PreviewRow> rows) { this.selected.removeAll(rows); }

    public void clearSelection() { this.selected.clear(); }

    public boolean isSelected(final PreviewRow row) { return this.selected.contains(row); }

    public boolean isEmpty() { return this.selected.isEmpty(); }

}
