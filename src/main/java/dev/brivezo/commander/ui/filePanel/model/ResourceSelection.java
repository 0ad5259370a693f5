package dev.brivezo.commander.ui.filePanel.model;

import dev.brivezo.platform.plugin.BrivezoResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import dev.brivezo.commander.ui.filePanel.FilePanel;

/**
 * The set of resources a panel has marked.
 *
 * <p>The marks are kept as a <b>map from {@linkplain BrivezoResource#getUuid() UUID}
 * to resource</b>, in mark order.</p>
 *
 * <p>Only selectable resources are ever stored: resources that have a UUID and
 * that {@link FilePanel#isParentEntry} rejects.</p>
 *
 * <p>This class only records the marks and notifies listeners when they
 * change.</p>
 */
public final class ResourceSelection {

    /**
     * Marked resources by UUID, in insertion order.
     */
    private final Map<String, BrivezoResource> selected = new LinkedHashMap<>();

    /**
     * Contract of a class that wants to be notified when the marks change.
     */
    public interface SelectionListener {
        /**
         * Invoked after the marks change.
         */
        void marksChanged();
    }

    /**
     * Listeners are never removed and duplicates are kept, so one added twice hears every change
     * twice. They run in registration order.
     */
    private final List<SelectionListener> listeners = new ArrayList<>();

    public void addListener(SelectionListener l) {
        listeners.add(l);
    }

    private static String uuidOf(BrivezoResource resource) {
        return resource == null ? null : resource.getUuid();
    }

    /**
     * Whether the resource may be marked at all: it must not be {@code null},
     * must not be the parent entry, and must have a UUID.
     */
    public boolean isSelectable(BrivezoResource resource) {
        return resource != null && !FilePanel.isParentEntry(resource) && uuidOf(resource) != null;
    }

    public boolean isSelected(BrivezoResource resource) {
        String uuid = uuidOf(resource);
        // A null resource or one without a UUID is never reported as marked.
        return uuid != null && selected.containsKey(uuid);
    }

    public boolean isEmpty() {
        return selected.isEmpty();
    }

    public int size() {
        return selected.size();
    }

    /**
     * Total length of all marked resources, as reported by the resources.
     */
    public long totalLength() {
        long total = 0L;
        for (BrivezoResource resource : selected.values()) {
            // Returns 0 when nothing is marked. Long addition wraps silently on overflow.
            total += resource.getLength();
        }
        return total;
    }

    /**
     * The marks, in mark order.
     */
    public List<BrivezoResource> getSelected() {
        // Returns a copy, so changing the list leaves the marks untouched.
        return new ArrayList<>(selected.values());
    }

    /**
     * Toggles the mark on the resource.
     *
     * @return {@code true} if the resource is marked after the call,
     *         {@code false} if the mark was removed or the resource is not
     *         selectable
     */
    public boolean toggle(BrivezoResource resource) {
        if (!isSelectable(resource)) {
            return false;
        }
        String uuid = uuidOf(resource);
        boolean nowSelected;
        if (selected.containsKey(uuid)) {
            selected.remove(uuid);
            nowSelected = false;
        } else {
            selected.put(uuid, resource);
            nowSelected = true;
        }
        // Every selectable toggle notifies, in either direction.
        notifyListeners();
        return nowSelected;
    }

    /**
     * Marks or unmarks every selectable resource, leaving unselectable ones
     * alone.
     *
     * <p>One notification for the whole operation rather than one per
     * resource, and only if something changed.</p>
     */
    public void setAll(Collection<BrivezoResource> resources, boolean selected) {
        setWhere(resources, resource -> true, selected);
    }

    /**
     * The same as {@link #setAll}, but only for the resources where
     * {@code condition} is {@code true} — every other selectable resource is
     * left untouched, in either direction.
     */
    public void setWhere(Collection<BrivezoResource> resources, Predicate<BrivezoResource> condition, boolean selected) {
        boolean changed = false;
        for (BrivezoResource resource : resources) {
            if (!isSelectable(resource) || !condition.test(resource)) {
                continue;
            }
            String uuid = uuidOf(resource);
            boolean wasSelected = this.selected.containsKey(uuid);
            if (selected) {
                // Re-marking an already marked resource replaces the stored instance but keeps its
                // place in mark order and does not count as a change.
                this.selected.put(uuid, resource);
            } else {
                this.selected.remove(uuid);
            }
            if (wasSelected != selected) {
                changed = true;
            }
        }
        if (changed) {
            notifyListeners();
        }
    }

    /**
     * Toggles the mark on every given selectable resource individually.
     */
    public void toggleAll(Collection<BrivezoResource> resources) {
        boolean changed = false;
        for (BrivezoResource resource : resources) {
            if (!isSelectable(resource)) {
                continue;
            }
            String uuid = uuidOf(resource);
            if (selected.containsKey(uuid)) {
                selected.remove(uuid);
            } else {
                selected.put(uuid, resource);
            }
            // Any selectable resource counts as a change, so a UUID given twice toggles back to
            // its first state and still notifies.
            changed = true;
        }
        if (changed) {
            notifyListeners();
        }
    }

    public void clear() {
        // Clearing an empty selection notifies nobody.
        if (selected.isEmpty()) {
            return;
        }
        selected.clear();
        notifyListeners();
    }

    /**
     * Keeps only the marks whose UUID occurs in the given listing, replacing
     * them with the listing's instances, and drops the rest.
     *
     * <p>The listeners are notified only when the number of marks changes.</p>
     */
    public void adopt(Collection<BrivezoResource> fresh) {
        if (selected.isEmpty()) {
            return;
        }

        Map<String, BrivezoResource> kept = new LinkedHashMap<>();
        for (BrivezoResource resource : fresh) {
            String uuid = uuidOf(resource);
            // If the listing has duplicate UUIDs, the last instance wins.
            if (uuid != null && selected.containsKey(uuid)) {
                kept.put(uuid, resource);
            }
        }

        // Measured before retainAll shrinks the map. Swapping in fresh instances without dropping
        // a mark leaves the size equal, so nobody is notified.
        boolean changed = kept.size() != selected.size();

        // in place, so the marks keep their mark order
        selected.keySet().retainAll(kept.keySet());
        // Every UUID left after retainAll is a key of kept, so no mark becomes null.
        selected.replaceAll((uuid, resource) -> kept.get(uuid));

        if (changed) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        for (SelectionListener l : listeners) {
            // Runs synchronously after the map is updated. Adding a listener from inside
            // marksChanged makes this loop throw ConcurrentModificationException.
            l.marksChanged();
        }
    }

}
