package dev.brivezo.commander.ui.filePanel;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Transfer handler that lets file panels exchange files with other applications:
 * <ul>
 *   <li>dragging from the table exports the selected local resources as a
 *       {@link DataFlavor#javaFileListFlavor} list;</li>
 *   <li>dropping a file list hands the dropped paths and the folder the drop
 *       location points at to the drop handler.</li>
 * </ul>
 * Resources without a path on the default filesystem are rejected with a
 * message instead of being dragged. Clipboard export is left to the delegate.
 */
@Slf4j
final class PanelTransferHandler extends TransferHandler {

    /** True while a drag started from a panel is in progress, so panels do not
     *  accept their own drags as drops. */
    private static boolean dragInProgress = false;

    private final TransferHandler delegate;
    private final Supplier<BrivezoResource> resourceSupplier;
    private final Supplier<List<BrivezoResource>> selectedResourcesSupplier;
    private final Consumer<String> messageSink;
    private final IntFunction<BrivezoResource> rowResolver;
    private final BiConsumer<List<Path>, BrivezoResource> dropHandler;

    PanelTransferHandler(TransferHandler delegate,
                         Supplier<BrivezoResource> resourceSupplier,
                         Supplier<List<BrivezoResource>> selectedResourcesSupplier,
                         Consumer<String> messageSink,
                         IntFunction<BrivezoResource> rowResolver,
                         BiConsumer<List<Path>, BrivezoResource> dropHandler) {
        this.delegate = delegate;
        this.resourceSupplier = resourceSupplier;
        this.selectedResourcesSupplier = selectedResourcesSupplier;
        this.messageSink = messageSink;
        this.rowResolver = rowResolver;
        this.dropHandler = dropHandler;
    }

    @Override
    public int getSourceActions(JComponent component) {
        // Only COPY is offered, so a drop target can never perform a move and remove the source
        // files.
        return TransferHandler.COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent component) {
        List<BrivezoResource> resources = expandSelection(resourceSupplier.get(),
                selectedResourcesSupplier.get());
        if (resources.isEmpty()) {
            // Returning null means no drag starts at all.
            return null;
        }
        List<File> localFiles = toLocalFiles(resources);
        // One non-local resource cancels the whole drag rather than dragging just the local part.
        if (localFiles == null) {
            messageSink.accept(resources.size() == 1
                    ? Messages.formatMessage("panel.drag.not.local.one", resources.get(0).getName())
                    : Messages.getMessage("panel.drag.not.local.many"));
            return null;
        }
        // The flag is set only when a transferable is really created, and exportDone clears it.
        // Because the field is static, a panel drag blocks drops into every panel, not just the
        // one it started from.
        dragInProgress = true;
        return new FileListTransferable(localFiles);
    }

    @Override
    protected void exportDone(JComponent component, Transferable transferable, int action) {
        // Called when the export ends, whether it was dropped or cancelled, so the flag never
        // stays set after a drag.
        dragInProgress = false;
    }

    @Override
    public void exportToClipboard(JComponent component, Clipboard clipboard, int action) {
        // With no delegate, a clipboard copy does nothing.
        if (delegate != null) {
            delegate.exportToClipboard(component, clipboard, action);
        }
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // Only drops are accepted, not pastes. The source must allow COPY and must offer a file
        // list.
        if (!support.isDrop()
                || dragInProgress
                || (support.getSourceDropActions() & TransferHandler.COPY) == 0
                || !support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return false;
        }
        // Forces COPY even if the user's modifier keys asked for another action.
        support.setDropAction(TransferHandler.COPY);
        // The drop indicator appears only over a folder row. A drop elsewhere is still accepted
        // and reaches the handler with a null target.
        support.setShowDropLocation(resolveDropTarget(support) != null);
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean importData(TransferSupport support) {
        // Checked again because importData can be called without a preceding canImport.
        if (!canImport(support)) {
            return false;
        }
        List<Path> files;
        try {
            files = toPaths((List<?>) support.getTransferable()
                    .getTransferData(DataFlavor.javaFileListFlavor));
        } catch (UnsupportedFlavorException | IOException | ClassCastException failure) {
            log.warn("Could not read the dropped files: {}", failure.getMessage());
            return false;
        }
        // A list with no File entries, for example only foreign objects, is rejected.
        if (files.isEmpty()) {
            return false;
        }
        BrivezoResource target = resolveDropTarget(support);
        // The handler runs after importData has returned, on the event thread.
        SwingUtilities.invokeLater(() -> dropHandler.accept(files, target));
        return true;
    }

    /** The folder row the drop points at, or {@code null} when the drop is not
     *  on a folder row. */
    private BrivezoResource resolveDropTarget(TransferSupport support) {
        // The row is -1 when the pointer is not over a row.
        if (support.getDropLocation() instanceof JTable.DropLocation location && location.getRow() >= 0) {
            return folderOrNull(rowResolver.apply(location.getRow()));
        }
        return null;
    }

    /** Only folders qualify as drop targets. */
    static BrivezoResource folderOrNull(BrivezoResource resource) {
        return resource != null && resource.isFolder() ? resource : null;
    }

    /** Dropped entries as paths, skipping entries which are not files. */
    static List<Path> toPaths(List<?> dropped) {
        ArrayList<Path> paths = new ArrayList<>(dropped.size());
        for (Object entry : dropped) {
            if (entry instanceof File file) {
                paths.add(file.toPath());
            }
        }
        // Returns an unmodifiable list.
        return List.copyOf(paths);
    }

    /** When the current entry is part of the marked selection, the whole selection
     *  is used instead of the entry alone, and the ".." parent marker is never
     *  transferable. */
    static List<BrivezoResource> expandSelection(BrivezoResource current, List<BrivezoResource> selection) {
        if (current == null || FilePanel.isParentEntry(current)) {
            return List.of();
        }
        // Membership uses the resources' equals.
        if (selection.contains(current)) {
            ArrayList<BrivezoResource> expanded = new ArrayList<>();
            for (BrivezoResource resource : selection) {
                if (!FilePanel.isParentEntry(resource)) {
                    expanded.add(resource);
                }
            }
            // Never empty here, because current is in the selection and is not a parent entry.
            return expanded;
        }
        return List.of(current);
    }

    /** Resolves resources to local files, or {@code null} when any resource has no
     *  real path on the default filesystem and should not become an OS drag. */
    static List<File> toLocalFiles(List<BrivezoResource> resources) {
        ArrayList<File> files = new ArrayList<>(resources.size());
        for (BrivezoResource resource : resources) {
            Path path = resource.getPath();
            // An identity check against the default filesystem, so paths inside archive or other
            // non-default filesystems count as non-local.
            if (path != null && path.getFileSystem() == FileSystems.getDefault()) {
                // Absolute, so the receiver does not resolve the path against this process's
                // working directory.
                files.add(path.toAbsolutePath().toFile());
            } else {
                return null;
            }
        }
        return files;
    }

    /** Carries the dragged files as a {@link DataFlavor#javaFileListFlavor} list. */
    private static final class FileListTransferable implements Transferable {

        private final List<File> files;

        FileListTransferable(List<File> files) {
            // Copied so later changes to the caller's list do not alter what the drag carries.
            this.files = List.copyOf(files);
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.javaFileListFlavor };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.javaFileListFlavor.equals(flavor);
        }

        @Override
        @SneakyThrows
        public Object getTransferData(DataFlavor flavor) {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return files;
        }
    }
}
