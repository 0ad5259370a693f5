/*
 * Stand-in for the Brivezo plugin API (dev.brivezo.platform), which is not published anywhere.
 * Written from the calls that Brivezo Commander makes; compiled into the program so that
 * plugins loaded at run time link against it.
 */
package dev.brivezo.platform.plugin;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

/**
 * A plugin that lists the entries of a location in a file panel.
 */
public interface FilePanelBrivezoPlugin extends BaseBrivezoPlugin {

    /** Lists {@code resource} and makes it the current one. */
    BrivezoResourceData openResource(BrivezoResource resource, AtomicBoolean cancelled);

    /**
     * Lists {@code resource} into {@code sink}; by default through
     * {@link #openResource(BrivezoResource, AtomicBoolean)}.
     */
    default void openResource(BrivezoResource resource, EntrySink sink, AtomicBoolean cancelled) {
        BrivezoResourceData data = openResource(resource, cancelled);
        if (data == null) {
            return;
        }
        sink.columns(data.getColumnNames());
        for (BrivezoResource entry : data.getEntries()) {
            if (cancelled != null && cancelled.get()) {
                return;
            }
            sink.add(entry);
        }
    }

    /** The locations offered by the change-location popup. */
    MenuItemsHolder getPluginMenuItems();

    /** The function-key commands for the given current resource. */
    default List<BrivezoMenuResource> menuItems(BrivezoResource resource) {
        return List.of();
    }

    default String getCurrentLocationDisplayText() {
        return null;
    }

    /** Receives the columns and then the entries of a listing. */
    interface EntrySink {

        void columns(List<String> columns);

        void add(BrivezoResource entry);
    }

    /** A listing: its column names and its entries. */
    @Getter
    class BrivezoResourceData {

        private final List<String> columnNames;
        private final List<BrivezoResource> entries;

        public BrivezoResourceData(List<String> columnNames, List<BrivezoResource> entries) {
            this.columnNames = columnNames;
            this.entries = entries;
        }
    }

    /** One location of the change-location popup. */
    @Getter
    class MenuItem {

        private final String uuid;
        private final String text;
        private final BrivezoResource path;

        public MenuItem(String uuid, String text, BrivezoResource path) {
            this.uuid = uuid;
            this.text = text;
            this.path = path;
        }
    }

    /** The titled list of locations of the change-location popup. */
    @Getter
    class MenuItemsHolder {

        private final String title;
        private final List<MenuItem> menuItems;

        public MenuItemsHolder(String title, List<MenuItem> menuItems) {
            this.title = title;
            this.menuItems = menuItems;
        }
    }
}
